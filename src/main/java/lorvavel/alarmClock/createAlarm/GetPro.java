/*
 * Wires the panel that offers the full in-app purchase on the alarm editing screen. The
 * constructor finds the get_pro view and its getAppPro row in the activity's current layout and
 * attaches the click handler, so those views must already be inflated. Each click starts an
 * AlarmBillingService for the full purchase action with its product id. setVisible shows the
 * panel.
 */
package lorvavel.alarmClock.createAlarm;

import lorvavel.billingService.ActionBillingType;
import lorvavel.billingService.AlarmBillingService;
import lorvavel.cons.Constants;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvavel.clock.R;

public class GetPro {

    private Activity activity;

    AlarmBillingService alarmBillingService;

    View getProView;
    LinearLayout getAppPro;

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new billing service object is created on every click and replaces the previous
            // reference.
            alarmBillingService = new AlarmBillingService(activity, ActionBillingType.buyInAppFull01, Constants.INAPP_FULL01_ID);
        }
    };

    public GetPro(Activity activity) {
        this.setActivity(activity);

        this.getProView = this.activity.findViewById(R.id.get_pro);
        this.getAppPro = (LinearLayout)this.getProView.findViewById(R.id.getAppPro);
        this.getAppPro.setOnClickListener(this.onClickListener);
    }

    public void setVisible() {
        this.getProView.setVisibility(LinearLayout.VISIBLE);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
