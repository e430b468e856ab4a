/*
 * Lets the user search for cities by name and save one to the local database, and offers an app
 * update when the search service asks for one. Each text change or submit in the toolbar
 * SearchView sends the query through ClockService. A successful reply fills the grid with a new
 * CityTimezoneListAdapter and shows or hides the background panel. Tapping a grid item stores it
 * through AlarmSQLiteService and closes the activity. An error carrying Constants.UPDATE_APP_CODE
 * opens an update bottom sheet that tries an immediate in-app update, and if that flow returns
 * without RESULT_OK a second sheet offers only the store.
 */
package lorvavel.clock;

import lorvavel.android.db.AlarmSQLiteService;
import lorvavel.api.ApiCallbacks;
import lorvavel.api.ClockService;
import lorvavel.cons.Constants;
import lorvavel.controlAdapter.CityTimezoneListAdapter;
import lorvavel.entities.CityTimezone;
import lorvavel.entities.CityTimezoneView;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorvavel.clock.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.List;

public class SearchCityActivity extends AppCompatActivity {

    GridView gridViewCityTimezone;
    TextView txtSearchCityCreditMoreInfo;
    ClockService clockService;
    /**
     * Kept in a field so that a later update error, arriving while this sheet is still showing,
     * finds it instead of stacking a second sheet.
     */
    BottomSheetDialog mBottomSheetDialog;
    /**
     * Sheet opened from onActivityResult when the immediate update flow does not return RESULT_OK;
     * its update button only opens the store.
     */
    BottomSheetDialog mBottomSheetDialogDirect;
    RelativeLayout contentSearchCity;

    /**
     * Created once in onCreate and shared by the update button's info request and by
     * requestUpdate.
     */
    AppUpdateManager appUpdateManager;
    RelativeLayout SearchCityNoInternet;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_city);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar installed just above; calling this before
        // setSupportActionBar would dereference null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        clockService = new ClockService();
        contentSearchCity = findViewById(R.id.contentSearchCity);
        gridViewCityTimezone = findViewById(R.id.gridViewCityTimezone);
        txtSearchCityCreditMoreInfo = findViewById(R.id.txtSearchCityCreditMoreInfo);

        // Built from the application context and kept for the update flow that starts later from
        // the update sheet.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());

        txtSearchCityCreditMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreditInfo();
            }
        });

        gridViewCityTimezone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Items come from whichever CityTimezoneListAdapter the last accepted reply
                // installed, so the cast relies on that adapter returning CityTimezoneView
                // objects.
                Object obj = gridViewCityTimezone.getItemAtPosition(position);
                if (obj != null) {
                    CityTimezoneView cityTimezoneView = (CityTimezoneView)obj;

                    if (cityTimezoneView != null) {
                        AlarmSQLiteService alarmSQLiteService = new AlarmSQLiteService(getApplicationContext());
                        // Converts the displayed item into the entity that is stored, then writes
                        // it and finishes; no result Intent is set, so the database row is the
                        // only thing handed back.
                        CityTimezone cityTimezone = new CityTimezone(cityTimezoneView);

                        alarmSQLiteService.insertCityTimezone(getApplicationContext(), cityTimezone);

                        SearchCityActivity.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Shows the credits layout in a cancelable dialog whose single button just closes it; the
     * empty click and show listeners add no behaviour.
     */
    private void showCreditInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        LayoutInflater inflater = this.getLayoutInflater();

        // Inflated with a null parent, so layout parameters on the root of cities_credit are not
        // resolved against a parent; the dialog hosts the view as it is.
        builder.setView(inflater.inflate(R.layout.cities_credit, null));

        final AlertDialog alertDialogTimePicker = builder.create();

        alertDialogTimePicker.setCancelable(true);
        alertDialogTimePicker.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
            }
        });

        alertDialogTimePicker.show();
    }

    /**
     * Hides the background panel when the reply has at least one city and shows it for a null or
     * empty list; for example, a reply of size 0 makes contentSearchCity visible behind an empty
     * grid.
     */
    private void checkVisibilityBackGround(List<CityTimezoneView> listCity) {
        if (listCity != null && listCity.size() > 0) {
            contentSearchCity.setVisibility(View.INVISIBLE);
        } else {
            contentSearchCity.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem itemSearch = menu.findItem(R.id.action_search);

        if (itemSearch != null) {
            final SearchView searchTextCity = (SearchView) itemSearch.getActionView();

            searchTextCity.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            searchTextCity.setFocusable(true);
            // setIconified(false) expands the search field as soon as the menu is built, so the
            // user can type without first tapping the icon.
            searchTextCity.setIconified(false);

            // search_src_text and search_plate are inner views of the AppCompat SearchView,
            // reached by id to set the hint and clear the plate's background.
            EditText txtSearch = ((EditText) searchTextCity.findViewById(R.id.search_src_text));
            txtSearch.setHint(getApplicationContext().getResources().getString(R.string.Search2));

            searchTextCity.findViewById(R.id.search_plate).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

            // Submitting and every text change each start a request. Each successful reply
            // replaces the grid adapter, but a reply to text that has changed since is dropped.
            // Returning false leaves the default SearchView handling in place.
            searchTextCity.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        clockService.getCitiesTimezone(getApplicationContext(), query, new ApiCallbacks() {
                            @Override
                            public void onSuccess(List<CityTimezoneView> listCity) {
                                checkVisibilityBackGround(listCity);

                                // Each reply builds a fresh adapter instead of updating the old
                                // one, so the grid keeps none of the earlier results.
                                gridViewCityTimezone.setAdapter(new CityTimezoneListAdapter(getApplicationContext(), listCity));

                            }

                            @Override
                            public void onError(Throwable t, int errorCode) {
                                // Only the update code is acted on; any other error leaves the
                                // grid and background showing what the last accepted reply put
                                // there.
                                if (errorCode == Constants.UPDATE_APP_CODE) {
                                    showAppUpdateMessage();
                                }
                            }
                        });

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // newText is captured by this callback, so each reply is compared with its
                        // own query when it returns; for example, after typing "ro" and then
                        // "rom", a reply for "ro" that arrives last no longer matches the query
                        // and is ignored.
                        clockService.getCitiesTimezone(getApplicationContext(), newText, new ApiCallbacks() {
                            @Override
                            public void onSuccess(List<CityTimezoneView> listCity) {
                                // A reply to text that has changed since is dropped.
                                if (!newText.equals(searchTextCity.getQuery().toString()))
                                    return;
                                checkVisibilityBackGround(listCity);
                                gridViewCityTimezone.setAdapter(new CityTimezoneListAdapter(getApplicationContext(), listCity));
                            }

                            @Override
                            public void onError(Throwable t, int errorCode) {
                                if (errorCode == Constants.UPDATE_APP_CODE) {
                                    showAppUpdateMessage();
                                }
                            }
                        });
                        return false;
                    }
                });
        }

        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /*region Update App*/

    private void showAppUpdateMessage() {
        // A new sheet is built unless the current one is still showing, and the check below then
        // skips all setup for a showing sheet, so repeated update errors leave a single sheet on
        // screen.
        if (mBottomSheetDialog == null) {
            mBottomSheetDialog = new BottomSheetDialog(SearchCityActivity.this);
        } else if (!mBottomSheetDialog.isShowing()) {
            mBottomSheetDialog = new BottomSheetDialog(SearchCityActivity.this);
        }

        if (!mBottomSheetDialog.isShowing()) {
            // A new view is inflated each time so that the listeners below bind to the sheet that
            // is about to be shown.
            View view = getLayoutInflater().inflate(R.layout.update_app, null);

            view.findViewById(R.id.btnUpdateAppNoNow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                }
            });

            view.findViewById(R.id.btnUpdateApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Update info is requested only when the button is pressed, and only the
                    // success result is handled.
                    Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

                    // Immediate in-app update when allowed, otherwise open the store
                    appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                        @Override
                        public void onSuccess(AppUpdateInfo appUpdateInfo) {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                            {
                                // The sheet stays open while the immediate flow runs; the flow's
                                // outcome arrives in onActivityResult under
                                // REQUEST_CODE_UPDATE_APP.
                                requestUpdate(appUpdateInfo);
                            } else {
                                // When no immediate update is allowed or available, the sheet
                                // closes and the store page takes over.
                                mBottomSheetDialog.dismiss();
                                goToStore();
                            }
                        }
                    });
                }
            });

            mBottomSheetDialog.setContentView(view);
            mBottomSheetDialog.show();
        }
    }

    /**
     * Uses the same show-once check as showAppUpdateMessage, but its update button goes straight
     * to the store and leaves the sheet open.
     */
    private void showAppUpdateMessage2() {
        if (mBottomSheetDialogDirect == null) {
            mBottomSheetDialogDirect = new BottomSheetDialog(SearchCityActivity.this);
        } else if (!mBottomSheetDialogDirect.isShowing()) {
            mBottomSheetDialogDirect = new BottomSheetDialog(SearchCityActivity.this);
        }

        if (!mBottomSheetDialogDirect.isShowing()) {
            View view = getLayoutInflater().inflate(R.layout.update_app_direct, null);

            view.findViewById(R.id.btnUpdateAppNoNowDirect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialogDirect.dismiss();
                }
            });

            view.findViewById(R.id.btnUpdateAppDirect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToStore();
                }
            });

            mBottomSheetDialogDirect.setContentView(view);
            mBottomSheetDialogDirect.show();
        }
    }

    /**
     * Tries the store app's market URI first; if no activity can handle it, the same package id is
     * opened on the store's web page instead.
     */
    private void goToStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Starts the immediate update flow, tagging it with REQUEST_CODE_UPDATE_APP so that
     * onActivityResult can recognise its result; a SendIntentException is only logged, and the
     * first sheet stays open.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo)
    {
        try {
            appUpdateManager.startUpdateFlowForResult
                    (
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            Constants.REQUEST_CODE_UPDATE_APP
                    );
        } catch (IntentSender.SendIntentException e)
        {
            Log.e("requestUpdate", Log.getStackTraceString(e));
        }
    }

    /**
     * Any result other than RESULT_OK for the update request, for example the user leaving the
     * flow, opens the store-only sheet; results for other request codes are not acted on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == Constants.REQUEST_CODE_UPDATE_APP)
        {
            if (resultCode != RESULT_OK)
            {
                showAppUpdateMessage2();
            }
        }
    }

    /*endregion*/
}
