package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;

/* Adapter for the OHS threshold rows. The view holder classes hold the widgets
of each row type. */
public class iAlert3OHSThresholdAdapter extends ArrayAdapter<iAlert3ThresholdRecord>{

    /**
     * The list keeps one recycle pool per view type, so every value getItemViewType returns must
     * lie between 0 and 6. A value outside that range breaks view recycling.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Holds the widgets for one row so they are looked up only once and can be reused when the row
     * is recycled. As an inner class, each holder also keeps a reference to its adapter.
     */
    public class Viewholder {
        TextView descriptionX;
        TextView valueX;
        ImageButton plusX;
        ImageButton minusX;

        TextView descriptionY;
        TextView valueY;
        ImageButton plusY;
        ImageButton minusY;

        TextView descriptionZ;
        TextView valueZ;
        ImageButton plusZ;
        ImageButton minusZ;

        TextView descriptionT;
        TextView valueT;
        ImageButton plusT;
        ImageButton minusT;

        /**
         * The header title and button live in the base class, so every holder subclass carries
         * them too.
         */
        TextView headerTitleLabel;
        Button headerButton;

    }

    /**
     * Adds the bandwidth choice, plus a threshold, start and stop control for each of the low and
     * high bands. Each control has a label, a value, and plus and minus buttons.
     */
    public class BandsViewholder extends Viewholder {
        TextView bandwidth;
        RadioButton bandwidth_low;
        RadioButton bandwidth_high;

        TextView bandwidthValue;

        TextView lowBandThreshold;
        ImageButton lowBandThresholdPlus;
        ImageButton lowBandThresholdMinus;
        TextView lowBandThresholdValue;

        TextView lowBandStart;
        ImageButton lowBandStartPlus;
        ImageButton lowBandStartMinus;
        TextView lowBandStartValue;

        TextView lowBandStop;
        ImageButton lowBandStopPlus;
        ImageButton lowBandStopMinus;
        TextView lowBandStopValue;

        TextView highBandThreshold;
        ImageButton highBandThresholdPlus;
        ImageButton highBandThresholdMinus;
        TextView highBandThresholdValue;

        TextView highBandStart;
        ImageButton highBandStartPlus;
        ImageButton highBandStartMinus;
        TextView highBandStartValue;

        TextView highBandStop;
        ImageButton highBandStopPlus;
        ImageButton highBandStopMinus;
        TextView highBandStopValue;
    }

    public class RuntimeViewholder extends Viewholder {
        TextView runtimeSensitivityDescription;

        TextView runtimeSensitivityValue;
        ImageButton runtimeSensitivityPlus;
        ImageButton runtimeSensitivityMinus;

        TextView smartTrendDescription;

        TextView smartTrendValue;
        ImageButton smartTrendPlus;
        ImageButton smartTrendMinus;
    }

    /**
     * Holds a warning and an alarm control for each oil reading: RH, temperature, dielectric, low
     * level and high level.
     */
    public class OilViewholder extends Viewholder {
        TextView oilRHWarningDescription;
        TextView oilRHWarningValue;
        ImageButton oilRHWarningPlus;
        ImageButton oilRHWarningMinus;

        TextView oilRHAlarmDescription;
        TextView oilRHAlarmValue;
        ImageButton oilRHAlarmPlus;
        ImageButton oilRHAlarmMinus;


        TextView oilTemperatureWarningDescription;
        TextView oilTemperatureWarningValue;
        ImageButton oilTemperatureWarningPlus;
        ImageButton oilTemperatureWarningMinus;

        TextView oilTemperatureAlarmDescription;
        TextView oilTemperatureAlarmValue;
        ImageButton oilTemperatureAlarmPlus;
        ImageButton oilTemperatureAlarmMinus;

        TextView oilDielectricWarningDescription;
        TextView oilDielectricWarningValue;
        ImageButton oilDielectricWarningPlus;
        ImageButton oilDielectricWarningMinus;

        TextView oilDielectricAlarmDescription;
        TextView oilDielectricAlarmValue;
        ImageButton oilDielectricAlarmPlus;
        ImageButton oilDielectricAlarmMinus;


        TextView oilLevelLowWarningDescription;
        TextView oilLevelLowWarningValue;
        ImageButton oilLevelLowWarningPlus;
        ImageButton oilLevelLowWarningMinus;

        TextView oilLevelLowAlarmDescription;
        TextView oilLevelLowAlarmValue;
        ImageButton oilLevelLowAlarmPlus;
        ImageButton oilLevelLowAlarmMinus;


        TextView oilLevelHighWarningDescription;
        TextView oilLevelHighWarningValue;
        ImageButton oilLevelHighWarningPlus;
        ImageButton oilLevelHighWarningMinus;

        TextView oilLevelHighAlarmDescription;
        TextView oilLevelHighAlarmValue;
        ImageButton oilLevelHighAlarmPlus;
        ImageButton oilLevelHighAlarmMinus;

    }
}
