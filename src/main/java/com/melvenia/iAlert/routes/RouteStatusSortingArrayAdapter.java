/*
 * Builds the rows of the route sorting list: each row shows a summary's tag, its location with a
 * sensor type label, a status icon and, for checked devices, a comma-separated status text.
 * getView picks the row state from the checked status and download action. It then calls
 * statusImageForSummary for the icon and statusWordForSummary for the text. Item ids come from the
 * summaries themselves and are declared stable, so the drag-and-drop list can follow a row while
 * it moves. Only one view type exists, so a recycled row may serve any summary, and getView resets
 * its background and text color each time.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class RouteStatusSortingArrayAdapter extends ArrayAdapter<RouteDeviceSummary> {

    private Context context;
    public ArrayList<RouteDeviceSummary> listSummaries;
    private LayoutInflater inflater;
    /**
     * Status label colors as inflated from the layout, captured when a fresh row is inflated and
     * reapplied before any red is set, so a recycled row that was red does not stay red.
     */
    private ColorStateList defaultStatusTextColors;
    public final Typeface mTypeFaceNormal;
    public final Typeface mTypeFaceBold;

    public RouteStatusSortingArrayAdapter ( Context ctx, ArrayList<RouteDeviceSummary> objects ) {
        super( objects );

        context         = ctx;
        listSummaries   = objects;

        // Both fonts are loaded from the app's assets once per adapter and then applied to every
        // row.
        mTypeFaceNormal = Typeface.createFromAsset( ctx.getAssets(), "fonts/BlenderPro-Book.ttf" );
        mTypeFaceBold = Typeface.createFromAsset( ctx.getAssets(), "fonts/BlenderPro-Bold.ttf" );
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // convertView is a row returned earlier that the list is recycling; only when there is
        // none is a new row inflated.
        View vi=convertView;
        if(convertView==null){
            vi = inflater.inflate(R.layout.route_status_sorting_list_item, parent, false);
            defaultStatusTextColors = ((TextView) vi.findViewById(R.id.status_word)).getTextColors();
            vi.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
        }
        else {
                // The background is set on both paths so a recycled row gets the same background
                // as a new one.
                vi.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
        }

        RouteDeviceSummary summary = listSummaries.get(position);

        TextView summaryText = vi.findViewById(R.id.route_textlist_id);
        summaryText.setTypeface(mTypeFaceBold);
        summaryText.setText(summary.getiAlertTag());

        TextView subText = vi.findViewById( R.id.connectLabel );
        subText.setTypeface( mTypeFaceNormal );

        // The sensor type label is appended in parentheses only when getSensorTypeLabel returns a
        // non-null value; otherwise the row shows just the location text.
        String iTypeDesc = ITTPeripheral.getSensorTypeLabel( summary.getSensorType() );
        subText.setText( summary.getLocationDescription() + ((iTypeDesc != null) ? " (" + iTypeDesc + ") " : "") );

        TextView actionText = vi.findViewById( R.id.action_word );

        //make action text invisible
        actionText.setVisibility( View.INVISIBLE );

        AutofitTextView statusText = vi.findViewById( R.id.status_word );
        ImageView iconView = vi.findViewById( R.id.route_imageView1 );
        // Unchecked devices with no download action get a blank status and the not-selected icon.
        // Skipped and locked devices get a blank status with the icon from their summary status.
        // Every other case shows the status word and icon.
        if( (summary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked.ordinal()) &&
                (summary.getDownloadAction().ordinal() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone.ordinal()) ) {
            statusText.setText( "" );
            iconView.setImageResource( R.drawable.notselected );
        }
        else if( summary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal() ) {
            statusText.setText("");
            iconView.setImageResource(statusImageForSummary(summary));
        }
        else if( summary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked.ordinal() ) {
            statusText.setText("");
            iconView.setImageResource(statusImageForSummary(summary));
        }
        else {
            // Visibility is set only in this branch; the other branches leave it as it was and
            // rely on the empty text.
            statusText.setVisibility(View.VISIBLE);
            statusText.setText( statusWordForSummary(summary) );
            // The default colors are restored first, then alarm, warning and last-alarm statuses
            // each override them with the same red.
            statusText.setTextColor(defaultStatusTextColors);
            if (summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm.ordinal()) {
                statusText.setTextColor(ContextCompat.getColor(context,R.color.scan_red));
            }
            if (summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusWarning.ordinal()) {
                statusText.setTextColor(ContextCompat.getColor(context, R.color.scan_red));
            }
            if (summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm.ordinal()) {
                statusText.setTextColor(ContextCompat.getColor(context,R.color.scan_red));
            }

            iconView.setImageResource(statusImageForSummary(summary));
        }

        return vi;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(final int position) {
        // The id follows the summary object, so a summary keeps its id after being dragged to
        // another position.
        return getItem(position).hashCode();
    }

    /**
     * Maps the device summary status to a drawable through a chain of ordinal comparisons:
     * skipped, then the locked constant, then alarm, then warning. Any other status, last-alarm
     * included, falls through to the normal icon.
     */
    private int statusImageForSummary( RouteDeviceSummary summary ) {

        return (summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusSkipped.ordinal()) ?
                R.drawable.status_skipped :
                ((summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteCheckedStatusLocked.ordinal()) ?
                        R.drawable.status_locked :
                        (summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm.ordinal()) ?
                                R.drawable.alarm1 :
                                (summary.getDeviceSummaryStatus().ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusWarning.ordinal()) ?
                                        R.drawable.warning :
                                        R.drawable.normal
                        );
    }

    /**
     * Collects one label per active condition, in the order checked, and joins them with ", "; it
     * returns an empty string when nothing applies. At most one sensor-type block runs because the
     * compared types differ. The casts in the later blocks assume the summary subclass matches its
     * sensor type. Example: an iAlert3 packet in vibration alarm with a temperature warning yields
     * the vibration and temp_warning strings joined, with no recent-alarm note because noAlarm is
     * false.
     */
    private String statusWordForSummary( RouteDeviceSummary summary ) {

        ArrayList<String> alarms = new ArrayList<>();

        // Cleared by any active alarm; a recent-alarm note is added only while it stays true.
        boolean     noAlarm     = true;
        ITTPeripheral.SensorType sensorType =  summary.getSensorType();

        // iAlert2 and Unknown sensors both read the base advertising packet.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {
            AdvertisingPacket advertisingPacket = summary.getAdvertisingPacket();
            if (advertisingPacket.isInVibrationAlarm()) {
                alarms.add(context.getString(R.string.vibration));
                noAlarm = false;
            }
            if (advertisingPacket.isInTemperatureAlarmMode()) {
                alarms.add(context.getString(R.string.temperature));
                noAlarm = false;
            }
            // A watch-mode warning is listed only when the matching alarm is off, so one condition
            // does not show as both alarm and warning. Warnings leave noAlarm true, so a
            // recent-alarm note can still follow.
            if (advertisingPacket.isInTemperatureWatchMode() && !advertisingPacket.isInTemperatureAlarmMode()) {
                alarms.add(context.getString(R.string.temp_warning));
            }
            if (advertisingPacket.isInVibrationWatchMode() && !advertisingPacket.isInVibrationAlarm()) {
                alarms.add(context.getString(R.string.vib_warniing));
            }
            // History is read only from packets with revision 4 or above. The else-if chain
            // reports just the shortest window that applies: 48 hours before a week, a week before
            // a month.
            if (advertisingPacket.getHardwareSoftwareRevision() >= 4 && noAlarm) {
                if (advertisingPacket.isInAlarmLast48Hrs()) {
                    alarms.add(context.getString(R.string.alarm_2d));
                } else if (advertisingPacket.isInAlarmLastWeek()) {
                    alarms.add(context.getString(R.string.alarm_7d));
                } else if (advertisingPacket.isInAlarmLastMonth()) {
                    alarms.add(context.getString(R.string.alarm_30d));
                }
            }
        } if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            PressureAdvertisingPacket advertisingPacket = ((PressureRouteDeviceSummary) summary).getPressureAdvertisingPacket();
            if (advertisingPacket.isInPressureHighAlarm()) {
                alarms.add(context.getResources().getString(R.string.pressure_high));
                noAlarm = false;
            }
            if (advertisingPacket.isInPressureLowAlarm()) {
                alarms.add(context.getResources().getString(R.string.pressure_low));
                noAlarm = false;
            }
            if (advertisingPacket.isInTemperatureHighAlarm()) {
                alarms.add(context.getResources().getString(R.string.temperature_high));
                noAlarm = false;
            }
            if (advertisingPacket.isInTemperatureLowAlarm()) {
                alarms.add(context.getResources().getString(R.string.temperature_low));
                noAlarm = false;
            }
            if (advertisingPacket.isInPressureHighWarn()) {
                alarms.add(context.getResources().getString(R.string.pressure_high_warn));
                noAlarm = false;
            }
            if (advertisingPacket.isInPressureLowWarn()) {
                alarms.add(context.getResources().getString(R.string.pressure_low_warn));
                noAlarm = false;
            }
            if (advertisingPacket.isInTemperatureHighWarn()) {
                alarms.add(context.getResources().getString(R.string.temperature_high_warn));
                noAlarm = false;
            }
            if (advertisingPacket.isInTemperatureLowWarn()) {
                alarms.add(context.getResources().getString(R.string.temperature_low_warn));
                noAlarm = false;
            }
            // Pressure sensors report history without a revision check and use their own
            // last_alarm strings.
            if (noAlarm) {
                if (advertisingPacket.isInAlarmLast48Hrs()) {
                    alarms.add(context.getResources().getString(R.string.last_alarm_two_days));
                } else if (advertisingPacket.isInAlarmLastWeek()) {
                    alarms.add(context.getResources().getString(R.string.last_alarm_week));
                } else if (advertisingPacket.isInAlarmLastMonth()) {
                    alarms.add(context.getResources().getString(R.string.last_alarm_month));
                }
            }
        }
        // iAlert3 follows the iAlert2 alarm and warning rules but reads history without the
        // revision check.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            iAlert3AdvertisingPacket advertisingPacket = ((iAlert3RouteDeviceSummary)summary).getIAlert3AdvertisingPacket();
            if( advertisingPacket.isInVibAlarm() ) {
                alarms.add(context.getString(R.string.vibration));
                noAlarm = false;
            }
            if( advertisingPacket.isInTempAlarm() ) {
                alarms.add(context.getString(R.string.temperature));
                noAlarm = false;
            }
            if( advertisingPacket.isInTempWarning() && !advertisingPacket.isInTempAlarm() ){
                alarms.add(context.getString(R.string.temp_warning));
            }
            if( advertisingPacket.isInVibWarning() && !advertisingPacket.isInVibAlarm() ){
                alarms.add(context.getString(R.string.vib_warniing));
            }
            if( noAlarm ) {
                if( advertisingPacket.isInAlarmLast48Hrs() ) {
                    alarms.add(context.getString(R.string.alarm_2d));
                }
                else if( advertisingPacket.isInAlarmLastWeek() ) {
                    alarms.add(context.getString(R.string.alarm_7d));
                }
                else if( advertisingPacket.isInAlarmLastMonth() ) {
                    alarms.add(context.getString(R.string.alarm_30d));
                }
            }
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
            // The summary's packet is cast to the OHS packet type to reach its oil, humidity and
            // dielectric flags.
            iAlert3OHSAdvertisingPacket advertisingPacket = (iAlert3OHSAdvertisingPacket)((iAlert3OHSRouteDeviceSummary) summary).getIAlert3AdvertisingPacket();
            if (advertisingPacket.isInHighOilLevelAlarm()) {
                alarms.add(context.getString(R.string.oil_level_high));
                noAlarm = false;
            }
            if (advertisingPacket.isInLowOilLevelAlarm()) {
                alarms.add(context.getString(R.string.oil_level_low));
                noAlarm = false;
            }
            // Each warning appears only while its own alarm is off; in this block warnings do not
            // clear noAlarm.
            if (advertisingPacket.isInHighOilLevelWarning() && !advertisingPacket.isInHighOilLevelAlarm()) {
                alarms.add(context.getString(R.string.oil_level_high_warn));
            }
            if (advertisingPacket.isInLowOilLevelWarning() && !advertisingPacket.isInLowOilLevelAlarm()) {
                alarms.add(context.getString(R.string.oil_level_low_warn));
            }
            if (advertisingPacket.isInRHAlarm()) {
                alarms.add(context.getString(R.string.RH));
                noAlarm = false;
            }
            if (advertisingPacket.isInRHWarning() && !advertisingPacket.isInRHAlarm()) {
                alarms.add(context.getString(R.string.RH_warn));
            }
            if (advertisingPacket.isInOilTempAlarm()) {
                alarms.add(context.getString(R.string.oil_temperature));
                noAlarm = false;
            }
            if (advertisingPacket.isInOilTempWarning() && !advertisingPacket.isInOilTempAlarm()) {
                alarms.add(context.getString(R.string.oil_temperature_warn));
            }
            if (advertisingPacket.isInOilDielectricAlarm()) {
                alarms.add(context.getString(R.string.dielectric));
                noAlarm = false;
            }
            if (advertisingPacket.isInOilDielectricWarning() && !advertisingPacket.isInOilDielectricAlarm()) {
                alarms.add(context.getString(R.string.dielectric_warn));
            }
            // The vibration and temperature checks repeat the iAlert3 rules after the oil-specific
            // ones, so those labels come last in the joined text.
            if( advertisingPacket.isInVibAlarm() ) {
                alarms.add(context.getString(R.string.vibration));
                noAlarm = false;
            }
            if( advertisingPacket.isInTempAlarm() ) {
                alarms.add(context.getString(R.string.temperature));
                noAlarm = false;
            }
            if( advertisingPacket.isInTempWarning() && !advertisingPacket.isInTempAlarm() ){
                alarms.add(context.getString(R.string.temp_warning));
            }
            if( advertisingPacket.isInVibWarning() && !advertisingPacket.isInVibAlarm() ){
                alarms.add(context.getString(R.string.vib_warniing));
            }
            if( noAlarm ) {
                if( advertisingPacket.isInAlarmLast48Hrs() ) {
                    alarms.add(context.getString(R.string.alarm_2d));
                }
                else if( advertisingPacket.isInAlarmLastWeek() ) {
                    alarms.add(context.getString(R.string.alarm_7d));
                }
                else if( advertisingPacket.isInAlarmLastMonth() ) {
                    alarms.add(context.getString(R.string.alarm_30d));
                }
            }
        }



        // Example: labels A and B give "A, B"; with no labels the result is "".
        return (alarms.size() > 0) ? TextUtils.join( ", ", alarms ) : "";
    }
}
