/*
 * Drives a ringtone picker dialog for an alarm screen. It loads the tone list on a background
 * thread, fills one radio group with built-in tones and another with user-added tones, previews
 * each tone as it is checked, and reports the accepted tone through ToneListener. The previewing
 * Ringtone is kept as the tag of view v, so each handler stops whatever is stored there before
 * starting another, and dismissing the dialog stops it too. Adding a tone goes through the system
 * audio chooser (request code 1) after a storage permission check, so the host activity must
 * forward onActivityResult and onRequestPermissionsResult to this class. Removing a tone clears
 * its MediaStore ringtone flags, deletes its stored record and silently checks the first tone of
 * the built-in group.
 */
package lorvavel.util;

import lorvavel.alarm.AlarmRunner;
import lorvavel.alarm.DataService;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.entities.CustomRingTone;
import lorvavel.entities.RingotoneData;
import lorvavel.entities.Sound;
import lorvavel.ringtone.RingtoneService;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorvavel.clock.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tone {
    /**
     * Tag used by every Log.e call in this class.
     */
    private static final String TAG_LOG = "CreateAlarmActivity";

    /**
     * Built once in the constructor; loads, indexes, plays and stops tones for the dialog and its
     * handlers.
     */
    RingtoneService ringtoneService = null;
    /**
     * Preselects a tone when showToneSelector gets no original tone, and is the value handed to
     * the listener on Accept; Accept overwrites it only when a button is checked.
     */
    private RingotoneData ringtoneSelected = null;
    /**
     * Must be set before the user presses Accept, because the positive handler calls it without a
     * null check.
     */
    private ToneListener toneListener;
    Activity activity;
    /**
     * View id of the radio button to scroll to. Buttons get their index in the loaded array as
     * their id, so 0 means the first loaded tone, whichever group it ended up in.
     */
    int idToneScroll;
    /**
     * The picker currently built. The loader handler, scrollToneSelected and onActivityResult read
     * it, and onActivityResult dismisses it before opening a fresh one.
     */
    AlertDialog dialogTone;
    /**
     * Anchor view: its context builds the dialogs, and its tag holds the Ringtone currently being
     * previewed.
     */
    View v;

    /**
     * The AlarmRunner is not kept; it serves just to create the ringtone service. The dialog
     * itself is built later by showToneSelector.
     */
    public Tone(Activity ac, View v_, RingotoneData ringoTone
    ) {
        activity = ac;
        ringtoneSelected = ringoTone;
        ringtoneService = new AlarmRunner(null, activity.getApplicationContext())
                .createRingtoneService();
        idToneScroll = 0;
        dialogTone = null;
        v = v_;
    }

    /**
     * Affects the next preselection and the value Accept reports when nothing is checked; it does
     * not change buttons already checked in an open dialog.
     */
    public void setRingtoneSelected(RingotoneData ringoTone) {
        this.ringtoneSelected = ringoTone;
    }

    /**
     * Receives the tone chosen with Accept.
     */
    public void setToneListener(ToneListener toneListener) {
        this.toneListener = toneListener;
    }

    /**
     * Builds and shows the dialog with its buttons hidden, then starts the loader thread; the
     * handler fills the groups and reveals the buttons. originalRingToneData, when present, takes
     * precedence over ringtoneSelected for preselection and Remove visibility. With
     * fromNewRingtone set, that tone also starts playing as soon as the dialog shows.
     */
    public void showToneSelector(RingotoneData originalRingToneData, boolean fromNewRingtone) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.list_ringtones, null);

        Button btnAddNewTone = (Button) dialogView.findViewById(R.id.btnAddNewTone);

        // Below API 21 the add button's text is tinted with the accent color.
        if (AndroidVersionUtil.currentApiVersion < 21) {
            //button color below api 21
            btnAddNewTone.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        }
        //BUSCAR TONO
        btnAddNewTone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Stops the preview first so it does not keep sounding behind the chooser; a bad
                // tag is only logged.
                Ringtone ringtone;
                try {
                    ringtone = ((Ringtone) v.getTag());
                    if (ringtone != null) {
                        ringtoneService.stopRingoTone(v.getContext(), ringtone);
                    }
                } catch (Exception e) {
                    Log.e(TAG_LOG, Log.getStackTraceString(e));
                }

                // When access is missing, isStoragePermissionGranted requests it and returns
                // false. The chooser is then opened later from onRequestPermissionsResult instead.
                if (isStoragePermissionGranted()) {
                    Uri selectedUri = Uri.fromFile(new File(android.os.Environment.getRootDirectory().getAbsolutePath()));
                    Intent intent = new Intent();
                    intent.setData(selectedUri);
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 1 must match the check in onActivityResult, which turns the
                    // picked file into a stored tone.
                    activity.startActivityForResult(Intent.createChooser(intent, "Select audio"), 1);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

        builder.setView(dialogView);

        final RadioGroup radioGroupListRingtones = (RadioGroup) dialogView.findViewById(R.id.radioGroupListRingtones);

        final RadioGroup radioGroupListMyRingtones = (RadioGroup) dialogView.findViewById(R.id.radioGroupListMyRingtones);

        final ProgressBar progress_loader = (ProgressBar) dialogView.findViewById(R.id.progress_loader);
        final ScrollView scrollViewCreateAlarm = (ScrollView) dialogView.findViewById(R.id.scrollViewCreateAlarm);

        // The spinner stays up and the list stays hidden until the handler receives a tone array.
        progress_loader.setVisibility(View.VISIBLE);
        scrollViewCreateAlarm.setVisibility(View.GONE);

        // Created on the calling UI thread with the no-argument constructor, so handleMessage runs
        // on that thread's Looper and can touch views while the worker thread only posts the
        // array.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                RingotoneData[] ringoTones = (RingotoneData[]) message.obj;

                // A null array leaves the spinner showing and the dialog buttons hidden.
                if (ringoTones != null) {
                    // Defaults to 0, so the first tone is checked when there is no reference tone.
                    // For example, if getRingoToneIndex returns 3, the fourth button is checked
                    // and idToneScroll becomes 3.
                    int currentItemSelected = 0;
                    if (originalRingToneData != null) {
                        currentItemSelected = ringtoneService.getRingoToneIndex(v.getContext(), originalRingToneData.getUri(), ringoTones);
                    } else {
                        if (ringtoneSelected != null) {
                            currentItemSelected = ringtoneService.getRingoToneIndex(v.getContext(), ringtoneSelected.getUri(), ringoTones);
                        }
                    }

                    // Each button is inflated from its own layout and detached from that layout's
                    // LinearLayout, since a view can have just one parent before it is added to a
                    // RadioGroup.
                    for (int i = 0; i < ringoTones.length; i++) {
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View radioView = inflater.inflate(R.layout.radio_button, null);
                        RadioButton radioButton = radioView.findViewById(R.id.radioButtonOne);
                        LinearLayout rootView = (LinearLayout) radioButton.getParent();
                        rootView.removeView(radioButton);

                        DisplayMetrics dm = radioButton.getResources().getDisplayMetrics();
                        // A 12dp gap, converted to pixels for this display, goes under each
                        // button.
                        int rp = Util.convertDp(12, dm);
                        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(activity.getApplicationContext(), null);
                        rprms.setMargins(0, 0, 0, rp);
                        radioButton.setLayoutParams(rprms);

                        // The tag carries the RingotoneData, which the check listeners, Accept and
                        // Remove read back.
                        radioButton.setTag(ringoTones[i]);
                        radioButton.setEllipsize(TextUtils.TruncateAt.END);
                        radioButton.setMaxLines(1);
                        // Using the array index as the id keeps ids unique across both groups. It
                        // also makes findViewById(0) in the Remove handler refer to the first
                        // loaded tone.
                        radioButton.setId(i);
                        radioButton.setText(ringoTones[i].getTitle());

                        // Exactly one index matches, so at most one button starts checked, and
                        // that is the button the scroll targets.
                        if (currentItemSelected == i) {
                            radioButton.setChecked(true);
                            idToneScroll = radioButton.getId();
                        }

                        // User-added tones go to the lower group and built-in tones to the upper
                        // one, each appended at the end.
                        if (ringoTones[i].isAddedFromUser()) {
                            radioGroupListMyRingtones.addView(radioButton, radioGroupListMyRingtones.getChildCount(), rprms);
                        } else {
                            radioGroupListRingtones.addView(radioButton, radioGroupListRingtones.getChildCount(), rprms);
                        }
                    }

                    progress_loader.setVisibility(View.GONE);
                    scrollViewCreateAlarm.setVisibility(View.VISIBLE);

                    // Scrolls once the new buttons are laid out; see scrollToneSelected.
                    scrollToneSelected();

                    // These two lookups fetch the negative and positive buttons, which onShow hid,
                    // and both are revealed here now that the list is ready.
                    final Button positiveButton = dialogTone.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button negativeButton = dialogTone.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setVisibility(View.VISIBLE);
                    }
                    if (negativeButton != null) {
                        negativeButton.setVisibility(View.VISIBLE);
                    }

                    // Remove is shown only when the reference tone is user-added, with the
                    // original tone checked before ringtoneSelected.
                    if (originalRingToneData != null) {
                        if (originalRingToneData.isAddedFromUser()) {
                            dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                        } else {
                            dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                        }
                    } else if (ringtoneSelected != null && ringtoneSelected.isAddedFromUser()) {
                        dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                    } else {
                        dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                    }
                }
            }
        };

        // Loads the tone list off the UI thread. The array travels in msg.obj, and the attached
        // Bundle stays empty.
        Thread thread = new Thread() {
            @Override
            public void run() {
                RingotoneData[] ringoTones = ringtoneService.getRingoTones(activity.getApplicationContext());

                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                msg.obj = ringoTones;
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        };

        // Keeps a single tone checked across both groups: it clears the other group, stops the
        // running preview and plays the newly checked tone unless that button is flagged as
        // silent.
        radioGroupListRingtones.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    if (radioButton != null && radioButton.isChecked()) {
                        // Clearing the other group fires that group's listener with -1, which its
                        // checkedId guard ignores, so the two listeners do not loop.
                        radioGroupListMyRingtones.check(-1);
                        final int rId = group.indexOfChild(radioButton);
                        final Ringtone ringtone = (Ringtone) v.getTag();
                        if (ringtone != null) {
                            ringtoneService.stopRingoTone(v.getContext(), ringtone);
                        }

                        final RingotoneData ringoTone = (RingotoneData) radioButton.getTag();
                        if (ringoTone != null) {

                            Sound sound = new Sound();
                            sound.setVolume(AlarmApp.getTimerVolume(activity.getApplicationContext()));


                            // Set to 0 when the Remove handler has flagged this button with
                            // TAG_NO_SOUND_TONE, so that checking it there selects it without
                            // playing it.
                            int playSound = 1;
                            try {
                                Boolean isNoSoundTag = ((Boolean) radioButton.getTag(R.id.TAG_NO_SOUND_TONE));

                                if (isNoSoundTag != null && isNoSoundTag) {
                                    playSound = 0;
                                }
                                // The flag is reset after one read, so the user's later checks of
                                // the same button play normally. Any failure here is ignored and
                                // the tone plays.
                                radioButton.setTag(R.id.TAG_NO_SOUND_TONE, false);
                            } catch (Exception e) {

                            }

                            // The new Ringtone goes into v's tag so that the next check, Remove,
                            // Accept or dismiss can stop it.
                            if (playSound != 0) {
                                Ringtone ringtone_ = ringtoneService.playRingoTone(v.getContext(), ringoTone.getUri(), 20, sound);
                                v.setTag(ringtone_);
                            }

                            // Remove follows the checked tone: visible for user-added tones,
                            // hidden for built-in ones.
                            if (ringoTone.isAddedFromUser()) {
                                dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            } else {
                                dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });


        // Same flow as the built-in group but with no silent check. The Remove handler sets that
        // flag only on a button found in the built-in group.
        radioGroupListMyRingtones.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    if (radioButton != null && radioButton.isChecked()) {
                        radioGroupListRingtones.check(-1);
                        final int rId = group.indexOfChild(radioButton);
                        final Ringtone ringtone = (Ringtone) v.getTag();
                        if (ringtone != null) {
                            ringtoneService.stopRingoTone(v.getContext(), ringtone);
                        }

                        final RingotoneData ringoTone = (RingotoneData) radioButton.getTag();
                        if (ringoTone != null) {
                            Sound sound = new Sound();
                            sound.setVolume(AlarmApp.getTimerVolume(activity.getApplicationContext()));

                            Ringtone ringtone_ = ringtoneService.playRingoTone(v.getContext(), ringoTone.getUri(), 20, sound);
                            v.setTag(ringtone_);

                            if (ringoTone.isAddedFromUser()) {
                                dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                            } else {
                                dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });


        // Accept reads the checked button from the built-in group first, then from the user group.
        // Its tag replaces ringtoneSelected, and tone 0 from the service is used when the tag is
        // null. With nothing checked, the old ringtoneSelected is passed on unchanged, and it can
        // be null.
        builder.setPositiveButton(v.getContext().getResources().getString(R.string.Accept2),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog alert = ((AlertDialog) dialog);
                        RadioGroup radioGroupListRingtones = (RadioGroup) alert.findViewById(R.id.radioGroupListRingtones);

                        RadioGroup radioGroupListMyRingtones = (RadioGroup) alert.findViewById(R.id.radioGroupListMyRingtones);

                        RadioButton radioButton = null;

                        // getCheckedRadioButtonId returns -1 when no button in the group is
                        // checked.
                        int itemSelected = radioGroupListRingtones.getCheckedRadioButtonId();
                        if (itemSelected > -1) {
                            radioButton = radioGroupListRingtones.findViewById(itemSelected);
                        } else {
                            itemSelected = radioGroupListMyRingtones.getCheckedRadioButtonId();
                            if (itemSelected > -1) {
                                radioButton = radioGroupListMyRingtones.findViewById(itemSelected);
                            }
                        }

                        if (radioButton != null) {
                            RingotoneData ringtoneDataSelected = (RingotoneData) radioButton.getTag();

                            if (ringtoneDataSelected != null) {
                                ringtoneSelected = ringtoneDataSelected;
                            } else {
                                ringtoneSelected = ringtoneService.getRingoTone(v.getContext(), 0);
                            }
                        }

                        toneListener.onToneSelected(ringtoneSelected);
                        // Dismissing also runs the dismiss listener, which stops the preview.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(v.getContext().getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(v.getContext().getResources().getString(R.string.RemoveText), null)
                .setTitle(v.getContext().getResources().getString(R.string.createAlarmAlarmTone));

        // Assigned before show so that onShow, the handler and the check listeners can look up its
        // buttons.
        dialogTone = builder.create();
        // Stops the preview on every way out, whether Accept, Cancel or back.
        dialogTone.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                final Ringtone ringtone = (Ringtone) v.getTag();
                if (ringtone != null) {
                    ringtoneService.stopRingoTone(v.getContext(), ringtone);
                }
            }
        });
        // On show it adjusts the button bar below API 21, wires Remove, optionally plays the new
        // tone and hides all three buttons until the list arrives.
        dialogTone.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                final Button button = dialogTone.getButton(AlertDialog.BUTTON_NEUTRAL);
                final Button yesButton = dialogTone.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button noButton = dialogTone.getButton(AlertDialog.BUTTON_NEGATIVE);

                // Button bar tweaks for old platforms; any exception is swallowed and the default
                // layout stays.
                if (AndroidVersionUtil.currentApiVersion < 21 && yesButton != null && noButton != null) {
                    try {
                        LinearLayout.LayoutParams positiveButtonLLMyNewPatams = (LinearLayout.LayoutParams) yesButton.getLayoutParams();
                        positiveButtonLLMyNewPatams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        positiveButtonLLMyNewPatams.setMargins(0, 0, 0, 0);

                        LinearLayout good_buttons_ll = (LinearLayout) yesButton.getParent();
                        if (good_buttons_ll != null) {

                            good_buttons_ll.setOrientation(LinearLayout.HORIZONTAL);
                            good_buttons_ll.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            good_buttons_ll.setGravity(Gravity.RIGHT);
                            good_buttons_ll.setPadding(6, 6, 6, 6);

                            // Needs at least four children. For example, children [A, B, spacer,
                            // D] become [D, spacer, B, A].
                            if (good_buttons_ll.getChildCount() > 3) {
                                View view1 = good_buttons_ll.getChildAt(0);
                                View view2 = good_buttons_ll.getChildAt(1);
                                View view3 = good_buttons_ll.getChildAt(2);
                                View view4 = good_buttons_ll.getChildAt(3);

                                String className = view3.getClass().getName();

                                // reverse the button bar order when the third child is a spacer
                                if (className.toLowerCase().endsWith("space")) {
                                    good_buttons_ll.removeAllViews();
                                    good_buttons_ll.addView(view4);
                                    good_buttons_ll.addView(view3); //space
                                    good_buttons_ll.addView(view2);
                                    good_buttons_ll.addView(view1);
                                }
                            }
                        }
                        // One shared params object gives all three buttons wrap-content width and
                        // zero margins.
                        yesButton.setLayoutParams(positiveButtonLLMyNewPatams);
                        noButton.setLayoutParams(positiveButtonLLMyNewPatams);
                        button.setLayoutParams(positiveButtonLLMyNewPatams);
                        yesButton.setGravity(Gravity.RIGHT);
                        button.setGravity(Gravity.LEFT);
                    } catch (Exception e) {
                    }
                }

                // The neutral button was registered with a null listener; setting a View listener
                // on the button itself replaces the dialog's own click handling, so the dialog
                // stays open after a removal.
                if (button != null) {
                    button.setEnabled(true);

                    // Stops any preview still held in v's tag, for example one left from an
                    // earlier dialog.
                    final Ringtone ringtone = (Ringtone) v.getTag();
                    if (ringtone != null) {
                        ringtoneService.stopRingoTone(v.getContext(), ringtone);
                    }

                    // neutral button removes the selected user-added tone
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Finds the checked button in the same order as Accept: built-in group
                            // first, then user group.
                            AlertDialog alert = ((AlertDialog) dialog);
                            RadioGroup radioGroupListRingtones = (RadioGroup) alert.findViewById(R.id.radioGroupListRingtones);

                            RadioGroup radioGroupListMyRingtones = (RadioGroup) alert.findViewById(R.id.radioGroupListMyRingtones);

                            RadioButton radioButton = null;

                            int itemSelected = radioGroupListRingtones.getCheckedRadioButtonId();
                            if (itemSelected > -1) {
                                radioButton = radioGroupListRingtones.findViewById(itemSelected);
                            } else {
                                itemSelected = radioGroupListMyRingtones.getCheckedRadioButtonId();
                                if (itemSelected > -1) {
                                    radioButton = radioGroupListMyRingtones.findViewById(itemSelected);
                                }
                            }

                            RingotoneData ringtoneDataSelected = null;

                            if (radioButton != null) {
                                ringtoneDataSelected = (RingotoneData) radioButton.getTag();
                            }

                            // Only user-added tones can be removed; anything else, including no
                            // selection, shows an error toast.
                            if (ringtoneDataSelected != null && ringtoneDataSelected.isAddedFromUser()) {
                                String path = "";
                                try {
                                    // If resolving the path fails, path stays empty and the
                                    // MediaStore flag reset is skipped, but the stored record is
                                    // still deleted.
                                    path = Util.getRealPathFromURI(activity.getApplicationContext(), ringtoneDataSelected.getUri());

                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                                    // Clears the ringtone, notification and alarm flags on the
                                    // file's media entry; see removeFromRingtones.
                                    removeFromRingtones(path);
                                } catch (Exception e) {

                                }

                                // The record to delete is described by its title and resolved
                                // path.
                                DataService dataService = new DataService(activity.getApplicationContext());
                                CustomRingTone customRingTone = new CustomRingTone();
                                customRingTone.setTitle(ringtoneDataSelected.getTitle());
                                customRingTone.setUri(ringtoneDataSelected.getTitle());
                                customRingTone.setPath(path);

                                // Falls back to tone 0 when the service reports no default tone.
                                RingotoneData currentRingoTone = ringtoneService.getDefaultRingToneData(activity.getApplication());
                                if (currentRingoTone == null) {
                                    currentRingoTone = ringtoneService.getRingoTone(activity.getApplication(), 0);
                                }

                                // The delete call also receives that fallback tone.
                                dataService.deleteCustomRingTone(customRingTone, currentRingoTone);

                                // The list changes only when a fallback tone exists. The removed
                                // button is hidden rather than detached, so the ids of the other
                                // buttons stay the same.
                                if (currentRingoTone != null) {

                                    if (radioButton != null) {
                                        radioButton.setVisibility(View.GONE);
                                    }
                                    RadioButton defaultRingTone = (RadioButton) radioGroupListRingtones.findViewById(0);
                                    if (defaultRingTone != null) {
                                        // The silent tag is set before setChecked because checking
                                        // the button fires the group listener right away, and that
                                        // listener reads and clears the tag.
                                        defaultRingTone.setTag(R.id.TAG_NO_SOUND_TONE, true);
                                        defaultRingTone.setChecked(true);
                                        idToneScroll = defaultRingTone.getId();
                                    }
                                    scrollToneSelected();

                                }
                            } else {
                                Toast.makeText(activity.getApplicationContext(), v.getContext().getResources().getString(R.string.errorDeleteRingtone), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }


                // For a freshly added tone, playback starts at once; the handler later preselects
                // the same tone through originalRingToneData.
                if (originalRingToneData != null && fromNewRingtone) {
                    Sound sound = new Sound();
                    sound.setVolume(AlarmApp.getTimerVolume(activity.getApplicationContext()));

                    Ringtone ringtone = ringtoneService.playRingoTone(v.getContext(), originalRingToneData.getUri(), 20, sound);
                    v.setTag(ringtone);
                }


                // All three buttons stay hidden until the handler has filled the list.
                if (button != null) {
                    button.setVisibility(View.GONE);
                }
                if (yesButton != null) {
                    yesButton.setVisibility(View.GONE);
                }
                if (noButton != null) {
                    noButton.setVisibility(View.GONE);
                }
            }
        });

        dialogTone.show();
        thread.start(); // start thread
    }

    /**
     * Returns true when access is already granted or on API below 23. Otherwise it shows a
     * rationale dialog or starts the system request, and returns false.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                // In the rationale branch no request is made; the dialog only offers to open the
                // app's settings screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    String title = activity.getApplicationContext().getResources().getString(R.string.titleStoragePermission);
                    String message = activity.getApplicationContext().getResources().getString(R.string.explanationStoragePermission);
                    showExplanation(title, message, android.Manifest.permission.READ_PHONE_STATE, 1);
                } else {
                    // The request asks for READ_MEDIA_AUDIO on API 33 and above and
                    // READ_EXTERNAL_STORAGE below that. Its result must reach
                    // onRequestPermissionsResult through the host activity.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Build.VERSION.SDK_INT > 32 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                }

                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Builds a two-button explanation: Cancel closes it, and the settings button opens this app's
     * details screen so access can be granted by hand.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(activity.getApplicationContext().getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(activity.getApplicationContext().getResources().getString(R.string.settingText),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // A package: URI built from this app's package name selects this
                                // app's details page.
                                Uri uri = Uri.fromParts("package",
                                        activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                                return;
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Posting to the scroll view delays the work until after layout, when getTop values are valid.
     * The scroll animates from the current offset over 500 ms, and exceptions are only logged.
     */
    private void scrollToneSelected() {
        try {
            if (dialogTone != null) {
                final ScrollView scrollViewCreateAlarm = (ScrollView) dialogTone.findViewById(R.id.scrollViewCreateAlarm);
                if (scrollViewCreateAlarm != null) {
                    scrollViewCreateAlarm.post(new Runnable() {
                        public void run() {
                            if (dialogTone != null) {
                                RadioGroup radioGroupListMyRingtones = (RadioGroup) dialogTone.findViewById(R.id.radioGroupListMyRingtones);

                                // When the target is the first tone and the user group has fewer
                                // than four entries, the scroll goes to the top. For example, with
                                // idToneScroll 0 and two user tones, it animates to y = 0.
                                if (idToneScroll == 0 && radioGroupListMyRingtones.getChildCount() < 4) {
                                    ValueAnimator valueAnimator = ValueAnimator.ofInt(
                                            scrollViewCreateAlarm.getScrollY(),
                                            0);
                                    valueAnimator.setDuration(500);
                                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            int yVelue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                                            scrollViewCreateAlarm.scrollTo(0, yVelue);
                                        }
                                    });
                                    valueAnimator.start();
                                } else {
                                    // The target id is searched in the built-in group first, then
                                    // in the user group; if neither has it, top stays 0.
                                    RadioGroup radioGroupListRingtones = (RadioGroup) dialogTone.findViewById(R.id.radioGroupListRingtones);
                                    RadioButton lblTimeSelector = (RadioButton) radioGroupListRingtones.findViewById(idToneScroll);
                                    if (lblTimeSelector == null) {
                                        radioGroupListMyRingtones = (RadioGroup) dialogTone.findViewById(R.id.radioGroupListMyRingtones);
                                        lblTimeSelector = (RadioButton) radioGroupListMyRingtones.findViewById(idToneScroll);
                                    }
                                    int top = 0;
                                    if (lblTimeSelector != null) {

                                        // Each getTop is relative to that view's parent, so three
                                        // levels are summed. For example, button 40 plus group 300
                                        // plus container 16 gives a target of 356.
                                        top = lblTimeSelector.getTop();
                                        RadioGroup parent = (RadioGroup) lblTimeSelector.getParent();
                                        if (parent != null) {
                                            top = top + parent.getTop();
                                            LinearLayout parentLL = (LinearLayout) parent.getParent();
                                            if (parentLL != null) {
                                                top = top + parentLL.getTop();
                                            }
                                        }
                                    }
                                    ValueAnimator valueAnimator = ValueAnimator.ofInt(
                                            scrollViewCreateAlarm.getScrollY(),
                                            top);
                                    valueAnimator.setDuration(500);
                                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            int yVelue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                                            scrollViewCreateAlarm.scrollTo(0, yVelue);
                                        }
                                    });
                                    valueAnimator.start();
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG_LOG, Log.getStackTraceString(e));
        }
    }

    /**
     * For a non-empty path, it looks up the matching MediaStore audio row by its data column and,
     * when one exists, marks it as music and not as a ringtone, notification or alarm. Failures
     * are only logged.
     */
    public void removeFromRingtones(String path) {
        if (path != null && path != "") {

            try {
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);

                // The path is bound as a selection argument and matched against the data column.
                String where = MediaStore.MediaColumns.DATA + "=?";

                // getContentUriForPath picks the external or internal audio table depending on
                // where the path lives.
                Cursor cursor = activity.getContentResolver().query(uri, null, where, new String[]{path}, null);
                String _id = "";
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The id is read only when the column exists; it serves as proof that a
                        // row matched.
                        int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        if (idIndex > -1 && cursor.getColumnCount() > idIndex) {
                            _id = cursor.getString(idIndex);
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    cursor.close();
                }


                // The update runs only after the lookup produced an id, and it matches the row by
                // path again rather than by that id.
                if(_id != null && _id != ""){
                    uri.toString();

                    try {
                        ContentValues values = new ContentValues();
                        // Together these four flags move the file out of the ringtone,
                        // notification and alarm lists and keep it listed as music.
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
                        // This update has its own catch so that its failure is only logged.
                        activity.getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    } catch (Exception e) {
                        Log.e(TAG_LOG, Log.getStackTraceString(e));
                    }
                }

            } catch (Exception e) {
                Log.e(TAG_LOG, Log.getStackTraceString(e));
            }

        }
    }


    /**
     * Copies until read returns -1, writing only the bytes actually read each time. For 20,000
     * bytes with full reads, that is 8192, 8192 and 3616. The caller closes both streams.
     */
    void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) break;
            out.write(buffer, 0, read);
        }
    }

    /**
     * Handles the audio chooser result (request code 1, OK only). It resolves a file path, clears
     * the file's ringtone flags, copies the audio into app storage under a title-based name,
     * stores a record, then reopens the picker with the new tone preselected and playing. Any
     * failure shows an error toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    // A missing data intent or URI throws here and lands in the outer catch and
                    // its toast.
                    Uri originalAudioUri = data.getData();
                    String originalAudioPath = originalAudioUri.getPath();
                    String tmpPathAux = "";
                    try {
                        // A failed resolution leaves an empty path, which fails the exists check
                        // below.
                        tmpPathAux = Util.getRealPathFromURI(activity.getApplicationContext(), originalAudioUri);
                    } catch (Exception ex) {
                    }

                    if (tmpPathAux == null) {
                        tmpPathAux = "";
                    }

                    final String tmpPath = tmpPathAux;
                    File fileAux = new File(tmpPath);

                    // raw marks that the first path did not exist and a path was rebuilt from the
                    // document id instead.
                    boolean raw = false;
                    try {
                        if (!fileAux.exists()) {
                            raw = true;
                            final String docId = DocumentsContract.getDocumentId(originalAudioUri);

                            String path = "";
                            if (!TextUtils.isEmpty(docId)) {
                                // Examples: an id starting with "raw:" keeps the rest of the id as
                                // the path with colons turned into slashes, while
                                // "vol:Music/a.mp3" becomes "/storage/vol/Music/a.mp3".
                                if (docId.startsWith("raw:")) {
                                    path = docId.replaceFirst("raw:", "").replace(":", "/");
                                } else {
                                    path = "/storage/" + docId.replace(":", "/");
                                }
                            } else {
                                path = originalAudioPath;
                            }

                            fileAux = new File(path);

                            // If the rebuilt path does not exist either, FileUtil is asked for a
                            // path as a last attempt.
                            if (!fileAux.exists()) {
                                String path_ = FileUtil.getPath(activity
                                        .getApplicationContext(), originalAudioUri
                                );
                                fileAux = new File(path_);
                            }
                        }
                    } catch (Exception e) {
                        // Errors here are dropped; fileAux keeps whichever file was set last.
                        String error = e.getMessage();
                    }


                    // When the first resolution failed, the MediaStore cleanup uses the rebuilt
                    // path rather than that first one.
                    if (raw) {
                        removeFromRingtones(fileAux.getAbsolutePath());
                    } else {
                        removeFromRingtones(tmpPath);
                    }

                    // The title comes from the file's base name, or from the URI's file name when
                    // that base name is empty.
                    String baseName = Util.getBaseName(fileAux.getName());
                    String title = (baseName == null || baseName == "") ? Util.getFileNameFromURI(activity.getApplicationContext(), originalAudioUri) : baseName;
                    // Strips the last extension. For example, "song.mp3" becomes "song" and
                    // "a.b.c" becomes "a.b".
                    title = title.replaceFirst("[.][^.]+$", "");

                    // Starts as the resolved path and is replaced by the internal copy's path when
                    // the copy succeeds.
                    Uri audioUri = Uri.parse(fileAux.getAbsolutePath());

                    InputStream in = null;
                    OutputStream out = null;
                    File internalFileAux = null;

                    try {
                        // Reads through the content resolver, so the copy works from the URI even
                        // when no readable file path was found.
                        ParcelFileDescriptor parcelFileDescriptor =
                                activity.getContentResolver().openFileDescriptor(originalAudioUri, "r", null);
                        in = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                        // The copy is named by the title, so adding a tone with the same title
                        // overwrites the earlier copy.
                        internalFileAux = new File(activity.getExternalFilesDir(null), title);
                        out = new FileOutputStream(internalFileAux);
                        copy(in, out);

                        audioUri = Uri.parse(internalFileAux.getAbsolutePath());

                    } catch (Exception e) {
                        // A copy that failed midway stores no record either.
                        internalFileAux = null;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The record stores the copy's path, the title and the final audio URI.
                    DataService dataService = new DataService(activity.getApplicationContext());
                    CustomRingTone customRingTone = new CustomRingTone();
                    customRingTone.setUri(audioUri.toString());
                    customRingTone.setTitle(title);
                    // If the copy failed, internalFileAux is null. This line then throws, and the
                    // outer catch shows the error toast, so nothing is inserted.
                    customRingTone.setPath(internalFileAux.getAbsolutePath());
                    dataService.insertCustomRingTone(customRingTone);

                    // The current picker is dismissed first, which also stops its preview, before
                    // a new one is shown.
                    if (dialogTone != null) {
                        dialogTone.dismiss();
                    }

                    // The new tone is described as user-added so that the reopened picker
                    // preselects it, plays it and shows Remove.
                    RingotoneData ringotoneData = new RingotoneData();
                    ringotoneData.setUri(audioUri);
                    ringotoneData.setTitle(title);
                    ringotoneData.setAddedFromUser(true);
                    showToneSelector(ringotoneData, true);
                } catch (Exception e) {
                    // Covers every failure above, including a missing result and a failed copy.
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.errorAddRingtone), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * On a grant in the first result, it opens the same audio chooser as the add button, with
     * request code 1; a denial does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Uri selectedUri = Uri.fromFile(new File(android.os.Environment.getRootDirectory().getAbsolutePath()));
            Intent intent = new Intent();
            intent.setData(selectedUri);
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(Intent.createChooser(intent, "Select audio"), 1);
        }
    }

    /**
     * Callback invoked by Accept with the chosen tone, which may be null if none was ever set or
     * checked.
     */
    public interface ToneListener {
        void onToneSelected(RingotoneData data);
    }
}
