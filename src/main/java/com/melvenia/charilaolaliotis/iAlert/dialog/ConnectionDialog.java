/*
 * Shows a full-screen dialog that steps through four rows, each showing a waiting circle, a
 * spinner, an optional determinate bar or a green check as the current step moves forward. Callers
 * set texts and flags, show the dialog, then push steps through setmCurrentStep and percentages
 * through setProgress or the progress callback. onCreate inflates one of two layouts, binds the
 * views and fades the rows in, which also starts step one. The step counter only moves forward,
 * except when resetForMultipleFFTs rewinds it to run the sequence again in the same dialog.
 */
package com.melvenia.charilaolaliotis.iAlert.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BulkGattCallback;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;

/**
 * Implements both progress interfaces, so the dialog itself can be registered as the progress
 * listener; percentage updates arrive through onProgressUpdate.
 */
public class ConnectionDialog extends AlertDialog implements BulkGattCallback.BulkGattProgressUpdate, ITTBLECommand.ITTBLECommandProgress {

    /**
     * Row states passed to setRowStatus. updateUI picks one for each row from mCurrentStep, and
     * DOWNLOADING is used only for row four, only when mShowsProgress is true.
     */
    private static final int ROW_STATUS_WAITING = 0;
    private static final int ROW_STATUS_WORKING = 1;
    private static final int ROW_STATUS_DOWNLOADING = 2;
    private static final int ROW_STATUS_DONE = 3;

    /**
     * Each step row container must hold children with these tags. Image and spinner lookups are
     * cast and used without null checks, while the determinate bar is optional and always
     * null-checked.
     */
    private static final String IMAGEVIEW_TAG = "imageView";
    private static final String PROGRESSBAR_TAG = "progressBar";
    private static final String PROGRESSBAR_DETERMINATE_TAG = "determinateProgress";

    /**
     * Header, subheader and step texts reach their labels only through updateDescriptions (in
     * onCreate and resetForMultipleFFTs). updateUI also rewrites the header pair. Step texts set
     * after creation therefore stay off screen until the next reset.
     */
    protected String mHeaderDesc;
    protected String mSubHeaderDesc;
    protected String stepOneDesc;
    protected String stepTwoDesc;
    protected String stepThreeDesc;
    protected String stepFourDesc;
    /**
     * 0 before any step, 1 to 4 for the active row, 5 when all rows are done and 6 for failure.
     * Any other value leaves the rows as they are.
     */
    protected Integer mCurrentStep;
    protected Boolean mShowsProgress;
    /**
     * onCreate reads this once to choose the layout, so it must be set through setDoCommand before
     * the dialog is first shown. It also changes how a working row is drawn.
     */
    protected boolean doCommand ;

    private OnDialogButtonClickListener onDialogButtonClickListener;

    private TextView mHeaderLabel;
    private TextView mSubHeaderLabel;

    private View mStepOneContainer;
    private View mStepTwoContainer;
    private View mStepThreeContainer;
    private View mStepFourContainer;

    private TextView mStepOneLabel;
    private TextView mStepTwoLabel;
    private TextView mStepThreeLabel;
    private TextView mStepFourLabel;

    private ProgressBar mDownloadingProgressBar;
    private Button mDialogButton;

    private TextView mStatusLabel;

    /**
     * Loads the default four step texts from resources. Header and subheader start null, so their
     * labels stay blank unless set before show. showsProgress must not be null, because it is
     * unboxed when views are bound and at step four.
     */
    public ConnectionDialog(Context context, Boolean showsProgress) {

        super(context, R.style.PauseDialog);
        doCommand=Boolean.FALSE;
        mCurrentStep = 0;
        mShowsProgress = showsProgress;
        stepOneDesc = getContext().getResources().getString(R.string.dialog_connecting);
        stepTwoDesc = getContext().getResources().getString(R.string.dialog_waiting_response);
        stepThreeDesc = getContext().getResources().getString(R.string.dialog_sending_command);
        stepFourDesc = getContext().getResources().getString(R.string.dialog_closing_connection);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout is chosen once per creation; changing doCommand later does not swap it.
        if (!doCommand)
        setContentView(R.layout.connection_dialog);
        else
            setContentView(R.layout.connection_dialog1);
        // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        // Order matters: the views must be bound before texts are set, and the fade-in schedules
        // step one, which needs the row views.
        wireupViews();
        updateDescriptions();
        animateRowsIn();

        mDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        });
    }

    /**
     * Rewinds an already created dialog so the four-step sequence can run again. mCurrentStep is
     * set directly to 0 because setmCurrentStep refuses to go backwards. Only the step three text
     * depends on action: downloadAlarmFFT gets the sending-command text, any other action gets the
     * FFT text. Step four keeps whatever text it had. This touches views and creates Handlers on
     * the calling thread, so call it on the UI thread after onCreate.
     */
    public void resetForMultipleFFTs(AfterDrawerActivity.FFTAction action) {

        mCurrentStep = 0;
        // Header and subheader are cleared, so callers must set them again after this call if they
        // should show.
        mHeaderDesc = null;
        mSubHeaderDesc = null;
        stepOneDesc = getContext().getResources().getString(R.string.dialog_connecting);
        stepTwoDesc = getContext().getResources().getString(R.string.dialog_waiting_response);

        if (action.ordinal() == AfterDrawerActivity.FFTAction.downloadAlarmFFT.ordinal()) {
            stepThreeDesc = getContext().getResources().getString(R.string.dialog_sending_command);
        } else {
            stepThreeDesc = getContext().getResources().getString(R.string.performing_fft_twf);
        }


        ((ImageView)mStepOneContainer.findViewWithTag(IMAGEVIEW_TAG)).setVisibility(View.GONE);
        ((ImageView)mStepTwoContainer.findViewWithTag(IMAGEVIEW_TAG)).setVisibility(View.GONE);
        ((ImageView)mStepThreeContainer.findViewWithTag(IMAGEVIEW_TAG)).setVisibility(View.GONE);
        ((ImageView)mStepFourContainer.findViewWithTag(IMAGEVIEW_TAG)).setVisibility(View.INVISIBLE);

        ((ProgressBar)mStepOneContainer.findViewWithTag(PROGRESSBAR_TAG)).setVisibility(View.INVISIBLE);
        ((ProgressBar)mStepTwoContainer.findViewWithTag(PROGRESSBAR_TAG)).setVisibility(View.INVISIBLE);
        ((ProgressBar)mStepThreeContainer.findViewWithTag(PROGRESSBAR_TAG)).setVisibility(View.INVISIBLE);
        ((ProgressBar)mStepFourContainer.findViewWithTag(PROGRESSBAR_TAG)).setVisibility(View.GONE);

        //Determinate progress bar may not exist in this layout
        ProgressBar progBarDeter = mStepFourContainer.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
        if (progBarDeter != null) {
            progBarDeter.setVisibility(View.GONE);
        }
        // Rows two to four are hidden so animateRowsInNow can fade them back in; row one stays
        // visible throughout.
        mStepTwoContainer.setVisibility(View.INVISIBLE);
        mStepThreeContainer.setVisibility (View.INVISIBLE);
        mStepFourContainer.setVisibility(View.INVISIBLE);
        if (mDownloadingProgressBar != null) {
            // The bulk bar restarts at 1, not 0.
            mDownloadingProgressBar.setProgress(1);
        }

        updateDescriptions();
        mStatusLabel.setText(null);
        animateRowsInNow();
    }

    /**
     * Finds views by id in whichever layout was inflated. Only the bulk progress bar is
     * null-checked, here and later; the other views are used as if present. When progress is shown
     * the bar is determinate, otherwise it spins.
     */
    private void wireupViews() {

        mHeaderLabel = (TextView) findViewById(R.id.dialog_header);
        mSubHeaderLabel = (TextView) findViewById(R.id.dialog_subheader);

        mStepOneContainer = findViewById(R.id.connectStep1);
        mStepTwoContainer = findViewById(R.id.connectStep2);
        mStepThreeContainer = findViewById(R.id.connectStep3);
        mStepFourContainer = findViewById(R.id.connectStep4);

        mStepOneLabel = (TextView) findViewById(R.id.stepOneLabel);
        mStepTwoLabel = (TextView) findViewById(R.id.stepTwoLabel);
        mStepThreeLabel = (TextView) findViewById(R.id.stepThreeLabel);
        mStepFourLabel= (TextView) findViewById(R.id.stepFourLabel);

        mDownloadingProgressBar = (ProgressBar) findViewById(R.id.connectprogressBar4);
        if (mDownloadingProgressBar != null) {
            mDownloadingProgressBar.setIndeterminate(!mShowsProgress);
        }
        mStatusLabel = (TextView) findViewById(R.id.connectstatus);

        mDialogButton = (Button) findViewById(R.id.dialogButton);
    }

    /**
     * Works before or after onCreate. Before, the flag is applied when views are bound; after, the
     * bar is switched right away. The flag also decides whether step four shows the determinate
     * bar or the working look the next time updateUI runs.
     */
    public void setmShowsProgress(Boolean showsProgress) {
        mShowsProgress = showsProgress;
        if (mDownloadingProgressBar != null) {
            mDownloadingProgressBar.setIndeterminate(!showsProgress);
        }
    }

    /**
     * Pushes every stored text to its label; a null text leaves the label empty.
     */
    private void updateDescriptions() {

        mHeaderLabel.setText(mHeaderDesc);
        mSubHeaderLabel.setText(mSubHeaderDesc);

        mStepOneLabel.setText(stepOneDesc);
        mStepTwoLabel.setText(stepTwoDesc);
        mStepThreeLabel.setText(stepThreeDesc);
        mStepFourLabel.setText(stepFourDesc);
    }

    /**
     * Staggers the rows: row two fades in at once, row three after 400 ms, row four after 800 ms,
     * and only then does step one begin. If a caller has already advanced past step one by then,
     * setmCurrentStep(1) is ignored, so the later step is kept. new Handler() binds to the calling
     * thread's looper, which is the UI thread when called from onCreate.
     */
    private void animateRowsIn() {

        fadeIn(mStepTwoContainer);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(mStepThreeContainer);
            }
        }, 400);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(mStepFourContainer);
                setmCurrentStep(1);
            }
        }, 800);
    }

    /**
     * Same sequence as animateRowsIn, but both delayed posts use 100 ms. They run in posting
     * order, so row three still fades in before row four and step one.
     */
    private void animateRowsInNow() {

        fadeIn(mStepTwoContainer);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(mStepThreeContainer);
            }
        }, 100);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeIn(mStepFourContainer);
                setmCurrentStep(1);
            }
        }, 100);
    }

    /**
     * Visibility is set in the same call, so the row is shown while the standard fade-in runs.
     */
    private void fadeIn(View view) {
        Animation fadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        view.startAnimation(fadeInAnim);
        view.setVisibility(View.VISIBLE);
    }

    private void onButtonClick(View v) {
        if (onDialogButtonClickListener != null) {
            onDialogButtonClickListener.onButtonClick();
        }
    }

    /**
     * Closing is deferred 200 ms on the main looper, so dismiss may be called from any thread and
     * the last row state stays visible briefly. Each call posts its own close.
     */
    @Override
    public void dismiss() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissNow();
            }
        }, 200);
    }

    /**
     * Closes at once. Any exception from the framework close is printed and not rethrown.
     */
    public void dismissNow() {

        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With a listener, the back key only notifies it, just like the button, and leaves closing to
     * the listener. Without one, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (onDialogButtonClickListener != null) { onDialogButtonClickListener.onButtonClick(); }
        else { super.onBackPressed(); }
    }

    public void setmHeaderDesc(String desc) {

        mHeaderDesc = desc;
    }

    public void setmSubHeaderDesc(String desc) {

        mSubHeaderDesc = desc;
    }

    /**
     * Like the other step setters, this only stores the text; it reaches the label on the next
     * updateDescriptions call.
     */
    public void setStepOneDesc(String desc) {
        stepOneDesc = desc;
    }
    public void setStepTwoDesc(String desc) {
        stepTwoDesc = desc;
    }
    public void setStepThreeDesc(String desc) {
        stepThreeDesc = desc;
    }
    public void setStepFourDesc(String desc) {
        stepFourDesc = desc;
    }

    /**
     * Writes straight to the label, so it works only after onCreate has bound the views.
     */
    public void setStatusDescription(String desc) {
        mStatusLabel.setText(desc);
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        onDialogButtonClickListener = listener;
    }

    /**
     * Steps only move forward: a lower value is ignored, while an equal one redraws. For example,
     * from step 4, setmCurrentStep(2) does nothing and setmCurrentStep(5) turns all four rows to
     * checks. currentStep must not be null, since it is unboxed in the comparison. The method
     * changes views, so call it on the UI thread.
     */
    public void setmCurrentStep(Integer currentStep) {

        if (currentStep < mCurrentStep) { return; }

        mCurrentStep = currentStep;
        updateUI();
    }

    /**
     * Maps the current step to a state for each row: rows before the step are done, the step's own
     * row is working and later rows wait. Step 5 marks every row done, step 6 goes to
     * setFailedStatus, and any other value changes no row. The header pair is rewritten each time,
     * so header text set through the setters shows on the next step.
     */
    private void updateUI() {

        switch (mCurrentStep) {

            case 1:
                setRowStatus(mStepOneContainer, ROW_STATUS_WORKING);
                setRowStatus(mStepTwoContainer, ROW_STATUS_WAITING);
                setRowStatus(mStepThreeContainer, ROW_STATUS_WAITING);
                setRowStatus(mStepFourContainer, ROW_STATUS_WAITING);
                break;
            case 2:
                setRowStatus(mStepOneContainer, ROW_STATUS_DONE);
                setRowStatus(mStepTwoContainer, ROW_STATUS_WORKING);
                setRowStatus(mStepThreeContainer, ROW_STATUS_WAITING);
                setRowStatus(mStepFourContainer, ROW_STATUS_WAITING);
                break;
            case 3:
                setRowStatus(mStepOneContainer, ROW_STATUS_DONE);
                setRowStatus(mStepTwoContainer, ROW_STATUS_DONE);
                setRowStatus(mStepThreeContainer, ROW_STATUS_WORKING);
                setRowStatus(mStepFourContainer, ROW_STATUS_WAITING);
                break;
            case 4:

                setRowStatus(mStepOneContainer, ROW_STATUS_DONE);
                setRowStatus(mStepTwoContainer, ROW_STATUS_DONE);
                setRowStatus(mStepThreeContainer, ROW_STATUS_DONE);
                // Row four uses the determinate bar only when progress is shown. Otherwise it gets
                // the working state, which at step four without doCommand shows the plain circle
                // instead of a spinner.
                if (mShowsProgress) {
                    setRowStatus(mStepFourContainer, ROW_STATUS_DOWNLOADING);
                }
                else {
                    setRowStatus(mStepFourContainer, ROW_STATUS_WORKING);
                }
                break;
            case 5:
                setRowStatus(mStepOneContainer, ROW_STATUS_DONE);
                setRowStatus(mStepTwoContainer, ROW_STATUS_DONE);
                setRowStatus(mStepThreeContainer, ROW_STATUS_DONE);
                setRowStatus(mStepFourContainer, ROW_STATUS_DONE);
                break;
            case 6:
                setFailedStatus();
                break;
            default:
                // Do nothing.
                break;
        }

        mHeaderLabel.setText(mHeaderDesc);
        mSubHeaderLabel.setText(mSubHeaderDesc);
    }

    private void setRowStatus(View rowView, int status) {

        switch (status) {

            case ROW_STATUS_WAITING:
                setRowStatusWaiting(rowView);
                break;
            case ROW_STATUS_WORKING:
                setRowStatusWorking(rowView);
                break;
            case ROW_STATUS_DOWNLOADING:
                setRowStatusDownloading(rowView);
                break;
            case ROW_STATUS_DONE:
                setRowStatusDone(rowView);
                break;
            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Only swaps the icon to the plain circle and hides the determinate bar. Icon visibility is
     * left unchanged and the spinner is not touched, so a row whose icon was hidden stays hidden.
     */
    private void setRowStatusWaiting(View rowView) {

        ImageView iv = (ImageView)rowView.findViewWithTag(IMAGEVIEW_TAG);

        iv.setImageDrawable(getContext().getResources().
                getDrawable(R.drawable.circular, null));

        ProgressBar progBarDeter = (ProgressBar)rowView.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
        //Make sure the view exists
        if (null !=progBarDeter)
        progBarDeter.setVisibility(View.GONE);
    }

    /**
     * Without doCommand, a working row normally trades its icon for the spinner. While the current
     * step is 4, it instead shows the plain circle and hides the determinate bar. With doCommand,
     * the icon is hidden and the spinner shown, and any determinate bar is left alone.
     */
    private void setRowStatusWorking(View rowView) {
        if (!doCommand) {
            if (!(mCurrentStep == 4)) {
                ImageView iv = (ImageView) rowView.findViewWithTag(IMAGEVIEW_TAG);
                iv.setVisibility(View.GONE);

                ProgressBar progBarDeter = (ProgressBar) rowView.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
                //Make sure the view exists
                if (null != progBarDeter)
                    progBarDeter.setVisibility(View.GONE);


                ProgressBar progBar = (ProgressBar) rowView.findViewWithTag(PROGRESSBAR_TAG);
                progBar.setVisibility(View.VISIBLE);
            } else {
                ImageView iv = (ImageView) rowView.findViewWithTag(IMAGEVIEW_TAG);

                iv.setImageDrawable(getContext().getResources().
                        getDrawable(R.drawable.circular, null));
                ProgressBar progBarDeter = (ProgressBar) rowView.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
                //Make sure the view exists
                if (null != progBarDeter)
                    progBarDeter.setVisibility(View.GONE);
            }
        } else {
            ImageView iv = (ImageView) rowView.findViewWithTag(IMAGEVIEW_TAG);
            iv.setVisibility(View.GONE);

            ProgressBar progBar = (ProgressBar) rowView.findViewWithTag(PROGRESSBAR_TAG);
            progBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Net effect: the icon is hidden and the determinate bar, if present, ends up visible. The
     * spinner's visibility is not changed here.
     */
    private void setRowStatusDownloading(View rowView) {

        ImageView iv = (ImageView)rowView.findViewWithTag(IMAGEVIEW_TAG);
        iv.setVisibility(View.GONE);
        //Make sure the view exists
        ProgressBar progBarDeter = (ProgressBar)rowView.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
        if (null !=progBarDeter)
        progBarDeter.setVisibility(View.GONE);

        progBarDeter = (ProgressBar)rowView.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
        if (null != progBarDeter)
        progBarDeter.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the green check in place of both bars; each visibility is set only when it differs.
     */
    private void setRowStatusDone(View rowView) {

        ImageView iv = (ImageView)rowView.findViewWithTag(IMAGEVIEW_TAG);
        if (iv.getVisibility() != View.VISIBLE) {
            iv.setVisibility(View.VISIBLE);
        }
        iv.setImageDrawable(getContext().getResources().
                getDrawable(R.drawable.greencheckmark, null));

        ProgressBar progBarDeter = (ProgressBar)rowView.findViewWithTag(PROGRESSBAR_DETERMINATE_TAG);
        if (null !=progBarDeter)
        if (progBarDeter.getVisibility() != View.GONE) {
            progBarDeter.setVisibility(View.GONE);
        }

        ProgressBar progBar = (ProgressBar)rowView.findViewWithTag(PROGRESSBAR_TAG);
        if (progBar.getVisibility() != View.GONE) {
            progBar.setVisibility(View.GONE);
        }
    }

    private void setFailedStatus() {
    }

    /**
     * Progress callback; forwards the percentage unchanged to the bulk bar.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        setProgress(percentage);
    }

    /**
     * Does nothing when the inflated layout has no bulk bar.
     */
    public void  setProgress(int i){
        if (null != mDownloadingProgressBar)
        mDownloadingProgressBar.setProgress(i);
    }

    /**
     * Affects the layout only if called before the dialog is first created.
     */
    public void setDoCommand(boolean b) {
        doCommand=b;
    }
    }
