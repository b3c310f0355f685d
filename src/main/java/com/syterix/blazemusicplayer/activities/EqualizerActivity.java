/*
 * Builds a screen for the audio effects held in AudioService's static fields: an equalizer with a
 * preset spinner, one slider per band and a response chart, plus bass boost, reverb preset and
 * loudness gain controls. Each control is wired only when its effect object is non-null, and is
 * disabled otherwise. The slider and spinner listeners write straight into the effect objects. The
 * band sliders also turn each band level into a chart value and redraw the chart. The menu
 * switches all effects on or off together and stores that state under "EFFECT_ENABLED", and reset
 * returns the band levels, bass boost and loudness sliders to zero.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.SharedPreferences;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.customviews.EqualizerChartView;
import com.syterix.blazemusicplayer.services.AudioService;
import com.syterix.blazemusicplayer.utilities.PrefUtils;

public class EqualizerActivity extends AppCompatActivity {
    /**
     * Loudness enhancer target gain, in millibels, reached when the volume boost slider is at its
     * maximum.
     */
    public final static int MAX_GAIN = 8000;
    private SharedPreferences preferences;
    /**
     * Stays null when there is no equalizer; it is used only on paths where the equalizer exists.
     */
    private EqualizerAdapter equalizerAdapter;
    private EqualizerChartView chartView;
    private RecyclerView seekBars;
    /**
     * Kept as fields so reset can move them, which fires their listeners and so updates the
     * effects.
     */
    private SeekBar seekBar_bass_boost;
    private SeekBar seekBar_volume_boost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        chartView = (EqualizerChartView) findViewById(R.id.chartView);
        preferences = PrefUtils.getPreferences(this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        seekBars = (RecyclerView) findViewById(R.id.sliders);

        // All equalizer wiring happens only inside this branch, including the adapter that
        // refreshChart reads.
        if (AudioService.equalizer != null) {
            if (spinner != null) {
                spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
                    @Override
                    public int getCount() {
                        return AudioService.equalizer.getNumberOfPresets() + 1;
                    }

                    @Override
                    public String getItem(int position) {
                        if (position == 0)
                            return "Custom";
                        // Shifts back by one, so spinner position 1 names preset 0.
                        return AudioService.equalizer.getPresetName((short) (position - 1));
                    }
                });
                // Applies the same offset in the other direction to show the active preset.
                spinner.setSelection(AudioService.equalizer.getCurrentPreset() + 1);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        position--;// Spinner returns 0 if custom option is selected
                        // Custom (now -1) changes nothing. A real preset is applied, for example
                        // spinner position 3 selects preset 2, and the rows are rebound so the
                        // sliders show the preset's band levels.
                        if (position >= 0 && position < AudioService.equalizer.getNumberOfPresets()) {
                            AudioService.equalizer.usePreset((short) position);
                            equalizerAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            // A horizontal list, so the band sliders sit side by side, one per band.
            seekBars.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            seekBars.setAdapter(equalizerAdapter = new EqualizerAdapter());
            // Draws the chart from the adapter's chart values. These start at zero, and each is
            // filled in when its band slider's progress is set.
            refreshChart();

        } else {
            // Set default values to chart if equalizer not present
            chartView.setVariables(0.5f, 0.5f, 0.5f, 0.5f, 0.5f);
            // Disable spinner and seekbars
            if (spinner != null) {
                spinner.setEnabled(false);
                seekBars.setEnabled(false);
            }
        }

        seekBar_bass_boost = (SeekBar)findViewById(R.id.seekBar_bass_boost);
        if (AudioService.bassBoost != null) {
            // Set before the listener is attached, so this initial value is not written back to
            // the effect.
            seekBar_bass_boost.setProgress(AudioService.bassBoost.getRoundedStrength());
            seekBar_bass_boost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress is passed on unchanged as the strength, so the slider's max decides
                    // the highest strength that can be reached.
                    AudioService.bassBoost.setStrength((short)progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            if (seekBar_bass_boost != null) {
                seekBar_bass_boost.setEnabled(false);
            }
        }

        final Spinner spinner_preset_reverb = (Spinner)findViewById(R.id.spinner_preset_reverb);
        if (AudioService.presetReverb != null) {
            if (spinner_preset_reverb != null) {
                spinner_preset_reverb.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.preset_reverbs)));
                // Spinner positions map one-to-one onto reverb preset numbers, so the
                // preset_reverbs array must list its names in preset order.
                spinner_preset_reverb.setSelection(AudioService.presetReverb.getPreset());
                spinner_preset_reverb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        AudioService.presetReverb.setPreset((short) position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } else {
            if (spinner_preset_reverb != null) {
                spinner_preset_reverb.setEnabled(false);
            }
        }

        seekBar_volume_boost = (SeekBar)findViewById(R.id.seekBar_volume_boost);
        // LoudnessEnhancer is only available from KitKat on, which is why the version check comes
        // along with the null check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AudioService.loudnessEnhancer != null) {
            // The gain is mapped back onto the slider, the inverse of the listener below.
            seekBar_volume_boost.setProgress((int) (((LoudnessEnhancer) AudioService.loudnessEnhancer).getTargetGain() / MAX_GAIN * seekBar_volume_boost.getMax()));
            seekBar_volume_boost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress to gain: 50 of 100 gives 50 * 1f / 100 * 8000 = 4000 mB. The
                    // 1f keeps the division from truncating to zero.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ((LoudnessEnhancer) AudioService.loudnessEnhancer).setTargetGain((int) (progress * 1f / seekBar.getMax() * MAX_GAIN));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            if (seekBar_volume_boost != null) {
                seekBar_volume_boost.setEnabled(false);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_equaliser, menu);
        // The icon reflects the stored flag, which counts as off when it was never saved.
        menu.findItem(R.id.action_on).setIcon(preferences.getBoolean("EFFECT_ENABLED", false) ?
                R.drawable.ic_action_power_on : R.drawable.ic_action_power_off);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_reset:
                reset();
                return true;
            case R.id.action_on:
                // The new state is the inverse of the stored one, so each press flips it.
                boolean isChecked = !preferences.getBoolean("EFFECT_ENABLED", false);
                // Turning on with no equalizer, bass boost or reverb shows an alert and leaves the
                // flag and the icon unchanged. Turning off always goes ahead.
                if (isChecked && AudioService.equalizer == null && AudioService.bassBoost == null && AudioService.presetReverb == null) {
                    new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
                            .setIcon(android.R.drawable.alert_light_frame).setMessage("Your Device does not support Equalizers.")
                            .setPositiveButton(android.R.string.ok, null).create().show();
                    return true;
                }
                item.setIcon(isChecked ? R.drawable.ic_action_power_on : R.drawable.ic_action_power_off);
                // Stored so that onCreateOptionsMenu shows the same state the next time the menu
                // is built.
                preferences.edit().putBoolean("EFFECT_ENABLED", isChecked).apply();
                // Each effect that exists is given the same state, and absent ones are skipped.
                if (AudioService.equalizer != null) {
                    AudioService.equalizer.setEnabled(isChecked);
                }
                if (AudioService.bassBoost != null) {
                    AudioService.bassBoost.setEnabled(isChecked);
                }
                if (AudioService.presetReverb != null) {
                    AudioService.presetReverb.setEnabled(isChecked);
                }
                if (AudioService.loudnessEnhancer != null) {
                    AudioService.loudnessEnhancer.setEnabled(isChecked);
                }
                return true;
            case android.R.id.home:
                // The home button simply closes this screen.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void reset() {
        if (AudioService.equalizer != null) {
            // Sets every band to level 0, then rebinds the rows so the sliders and the chart pick
            // up the new levels. The reverb preset is left as it is.
            for (short s = 0; s < AudioService.equalizer.getNumberOfBands(); s++) {
                AudioService.equalizer.setBandLevel(s, (short) 0);
            }
            equalizerAdapter.notifyDataSetChanged();
        }
        if (AudioService.bassBoost != null) {
            // Moving the slider fires its listener, which writes strength 0 to the effect. The
            // volume slider below likewise writes gain 0.
            seekBar_bass_boost.setProgress(0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AudioService.loudnessEnhancer != null) {
            seekBar_volume_boost.setProgress(0);
        }
    }

    private void refreshChart() {
        // Needs equalizerAdapter, so it is only called when the equalizer exists.
        chartView.setVariables(equalizerAdapter.chartVariables);
    }


    /**
     * Provides one slider row per equalizer band. levelMin and levelMax hold the device's band
     * level range, and chartVariables keeps one chart value per band, which a row updates whenever
     * its slider moves.
     */
    private class EqualizerAdapter extends RecyclerView.Adapter<EqualizerAdapter.FrequencyViewHolder> {
        private final short levelMin;
        private final short levelMax;
        private final float[] chartVariables;

        public EqualizerAdapter() {
            if (AudioService.equalizer != null) {
                short[] levelRange = AudioService.equalizer.getBandLevelRange();
                levelMin = levelRange[0];
                levelMax = levelRange[1];
                chartVariables = new float[AudioService.equalizer.getNumberOfBands()];
            } else {
                // Without an equalizer the range is empty and there are no rows. The five default
                // values match those given to the chart in onCreate.
                levelMax = levelMin = 0;
                // Cover all frequency ranges with default values
                chartVariables = new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0.5f};
            }
            // The ids are the band positions, which stay fixed for a given equalizer.
            setHasStableIds(true);
        }

        @Override
        public FrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FrequencyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.single_frequency_band, parent, false));
        }

        @Override
        public void onBindViewHolder(FrequencyViewHolder holder, int position) {
            // Progress is the level's offset from the minimum: with a range of -1500..1500, level
            // 0 becomes progress 1500 out of 3000.
            holder.frequencyGain.setProgress(AudioService.equalizer.getBandLevel((short) position) - levelMin);
            holder.frequencyGain.setMax(levelMax - levelMin);
            int centerFreq = AudioService.equalizer.getCenterFreq((short) position);
            // Center frequencies are in milliHertz. For example, 60000 shows as "60Hz" and
            // 14000000 as "14kHz", because integer division drops any fraction.
            if (centerFreq < 1000)
            { // Frequency in mHz
                holder.frequencyLabel.setText(centerFreq + "mHz");
            } else if (centerFreq < 1000000) {
                holder.frequencyLabel.setText(centerFreq / 1000 + "Hz");
            } else {
                holder.frequencyLabel.setText(centerFreq / 1000000 + "kHz");
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // There are no rows without an equalizer, so onBindViewHolder is never reached in that
            // case.
            return AudioService.equalizer != null ? AudioService.equalizer.getNumberOfBands() : 0;
        }

        public class FrequencyViewHolder extends RecyclerView.ViewHolder implements SeekBar.OnSeekBarChangeListener {
            private SeekBar frequencyGain;
            private TextView frequencyLabel;

            public FrequencyViewHolder(View itemView) {
                super(itemView);
                frequencyGain = (SeekBar) itemView.findViewById(R.id.seekBar_frequency);
                frequencyLabel = (TextView) itemView.findViewById(R.id.textView_frequency);
                // The max is set once when the row is created, and onBindViewHolder sets it again.
                frequencyGain.setMax(levelMax - levelMin);
                frequencyGain.setOnSeekBarChangeListener(this);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the band level. A programmatic setProgress during binding
                // skips this write but still refreshes the chart.
                if (fromUser) {
                    AudioService.equalizer.setBandLevel((short) getAdapterPosition(), (short) (levelMin + progress));
                }
                // Divides the level by half the range: with -1500..1500, a level of 750 gives 750
                // / 1500 = 0.5, so a symmetric range yields values from -1 to 1.
                chartVariables[getAdapterPosition()] = AudioService.equalizer.getBandLevel((short) getAdapterPosition()) / ((levelMax - levelMin) / 2f);
                refreshChart();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        }
    }
}
