/*
 * Shows a four-digit keypad over a blurred copy of the wallpaper. The same screen either unlocks
 * the gallery or sets a new gallery password. onCreate reads the "setPass" extra to choose the
 * mode, and in unlock mode with no lock on it opens MainActivity and finishes at once. The digit
 * and remove buttons only edit passwordView, and one TextWatcher on that view does all checking
 * whenever its length reaches four. In set mode the first four digits are held in firstPassword
 * and the next four must match them. A popup then collects a hint, and both are passed to the
 * GalleryDbHelper.
 */
package com.lanvaren.gallery;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds the keypad views and the mode flags that the TextWatcher reads each time the entry
 * changes.
 */
public class GalleryLockActivity extends AppCompatActivity {
    /**
     * Created in onCreate and closed in onDestroy. It gives the lock state, the stored password
     * and hint, and takes the new password in set mode.
     */
    GalleryDbHelper passwordStore;
    Intent mainIntent;
    /**
     * settingPassword comes from the "setPass" extra and picks the mode. confirmingPassword turns
     * true after the first four digits in set mode, so the next four are compared against
     * firstPassword instead of being stored.
     */
    boolean settingPassword = false, confirmingPassword = false;
    /**
     * Indexed by digit: entry i is the button that appends the digit i to passwordView.
     */
    private ImageView[] numberButtons;
    public TextView passwordView;
    /**
     * The first entry in set mode, kept until the confirmation entry is compared with it; on a
     * match it is saved together with the hint.
     */
    String firstPassword = null;
    public FrameLayout mainBackground;
    public ImageView removeButton;
    TextView passwordLabel;
    ImageView hintButton;
    ImageView backButton;
    /**
     * Returns a new bitmap the same size as original, blurred by a RenderScript intrinsic at
     * radius 15 (the intrinsic accepts at most 25). Element.U8_4 means four 8-bit channels per
     * pixel, so the input bitmap must use that layout for the allocations to work. Every
     * RenderScript object is destroyed before returning, so each call builds and tears down its
     * own context.
     */
    public Bitmap blurBitmap(Context c,Bitmap original){
        Bitmap bitmap = Bitmap.createScaledBitmap(original, original.getWidth(), original.getHeight(), false);
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        RenderScript rs=RenderScript.create(c);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(15f);
        theIntrinsic.setInput(tmpIn);
        // forEach writes the blurred pixels of tmpIn into tmpOut. copyTo then moves them into
        // outputBitmap, which is the bitmap returned.
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBitmap;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so custom fonts apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only set mode gets the slide-out transition; unlock mode keeps the default finishing
        // animation.
        if(settingPassword)
            overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is printed and swallowed, leaving the activity open with
        // whatever views were wired so far.
        try {
            passwordStore = new GalleryDbHelper(getApplicationContext());
            mainIntent = new Intent(this, MainActivity.class);
            if (getIntent() != null) {
                settingPassword = getIntent().getBooleanExtra("setPass", false);
            }
            // Unlock mode with no lock on skips the keypad: no layout is set and the view fields
            // stay null. onDestroy's catch absorbs the resulting failures.
            if (!settingPassword && !passwordStore.isGalleryLocked()) {
                startActivity(mainIntent);
                finish();
            } else {
                setContentView(R.layout.gallery_lock_activity);
                mainBackground = (FrameLayout) findViewById(R.id.mainBackGround);
                // The wallpaper is blurred to make the background. If it is not a BitmapDrawable,
                // the cast throws, the catch keeps the unblurred drawable, and that is used
                // instead; if it can't be read at all, there is no background.
                Drawable d=null;
                try{
                    d=WallpaperManager.getInstance(this).getDrawable();
                    Bitmap original=((BitmapDrawable)d).getBitmap();
                    Bitmap blurred=blurBitmap(this,original);
                    Drawable blurredDrawable=new BitmapDrawable(getResources(),blurred);
                    d=blurredDrawable;
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                mainBackground.setBackground(d);
                // Filled so that the index equals the digit shown; the click loop below relies on
                // that order.
                numberButtons = new ImageView[10];
                numberButtons[0] = (ImageView) findViewById(R.id.btn_zero);
                numberButtons[1] = (ImageView) findViewById(R.id.btn_one);
                numberButtons[2] = (ImageView) findViewById(R.id.btn_two);
                numberButtons[3] = (ImageView) findViewById(R.id.btn_three);
                numberButtons[4] = (ImageView) findViewById(R.id.btn_four);
                numberButtons[5] = (ImageView) findViewById(R.id.btn_five);
                numberButtons[6] = (ImageView) findViewById(R.id.btn_six);
                numberButtons[7] = (ImageView) findViewById(R.id.btn_seven);
                numberButtons[8] = (ImageView) findViewById(R.id.btn_eight);
                numberButtons[9] = (ImageView) findViewById(R.id.btn_nine);
                passwordView = (TextView) findViewById(R.id.password);
                // Disabled so the view takes no direct interaction; its text changes only through
                // the setText calls in this class.
                passwordView.setEnabled(false);
                hintButton = (ImageView) findViewById(R.id.hint_text);
                backButton=(ImageView)findViewById(R.id.backButton);
                passwordLabel = (TextView) findViewById(R.id.password_label);
                // Set mode relabels the screen, hides the hint button and shows the back button.
                if (settingPassword) {
                    passwordLabel.setText("Set Password");
                    hintButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                }
                removeButton = (ImageView) findViewById(R.id.btn_remove);
                for (int i = 0; i < 10; i++) {
                    // Copied into a final local on each pass because the anonymous listener can
                    // capture only final values, not the loop counter i.
                    final String number = String.valueOf(i);
                    numberButtons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Appends the digit, and the setText fires the TextWatcher. Pressing
                            // 1, 9, 0, 7 gives "1907", and the check runs on the fourth press.
                            String newText = passwordView.getText() + number;
                            passwordView.setText(newText);
                        }
                    });
                }
                hintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater inflater = getLayoutInflater();
                        // Builds the custom toast from its layout and shows the stored hint from
                        // passwordStore, centred, for a short time.
                        View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
                        TextView textView = (TextView) layout.findViewById(R.id.text);
                        textView.setText("Hint : " + passwordStore.getHint());
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,21f);
                        Toast toast = new Toast(getApplicationContext());
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setMargin(0, 0);
                        toast.setView(layout);
                        toast.show();
                    }
                });
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routed through onBackPressed so set mode gets the same slide-out
                        // transition as the system back key.
                        onBackPressed();
                    }
                });
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String up=passwordView.getText().toString();
                        // Guarded so an empty field stays empty. Otherwise the last digit is
                        // dropped, so "123" becomes "12".
                        if(up.length()>=1) {
                            up = up.substring(0, up.length() - 1);
                            passwordView.setText(up);
                            if (up.length() == 0)
                                passwordView.setText("");
                        }
                    }
                });
                // Fetched once and captured by the watcher for the 80 ms buzz on a wrong or
                // mismatched entry.
                final Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
                passwordView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        // The unlock path runs only when a password is stored and the screen is
                        // not in set mode. Otherwise control falls to the else branch, which does
                        // nothing unless settingPassword is true.
                        if (passwordStore.isPassSet() && !settingPassword) {
                            // Nothing is checked until exactly four digits are present. A match
                            // opens MainActivity with a zoom transition and finishes this screen;
                            // a mismatch vibrates, clears the field and shows a toast.
                            if (s.length() == 4) {
                                if (s.toString().equals(passwordStore.getPassword())) {
                                    startActivity(mainIntent);
                                    overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
                                    finish();
                                } else {
                                    vibrator.vibrate(80);
                                    // Clearing calls onTextChanged again with length 0, which
                                    // misses every length check and so does nothing.
                                    passwordView.setText("");
                                    Toast.makeText(GalleryLockActivity.this, "Wrong Password! Try again.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            if (settingPassword) {
                                if (s.length() == 4) {
                                    // First four digits in set mode: they are stored, the field is
                                    // cleared and the label asks for confirmation. The clear
                                    // re-enters this watcher with length 0, so setting
                                    // confirmingPassword after it changes nothing.
                                    if (!confirmingPassword) {
                                        passwordView.setText("");
                                        passwordLabel.setText("Confirm Password");
                                        confirmingPassword = true;
                                        firstPassword = s.toString();
                                    } else {
                                        // A confirmation equal to the first entry opens a hint
                                        // popup before anything is saved. Entering 1234 then 1234
                                        // reaches here; 1234 then 4321 goes to the else branch.
                                        if (firstPassword.equals(s.toString())) {
                                            final View popUpView = LayoutInflater.from(GalleryLockActivity.this).inflate(R.layout.enter_text_popup, null);
                                            // The final true makes the popup focusable, so its
                                            // EditText can take keyboard input.
                                            final PopupWindow popupWindow = new PopupWindow(
                                                    popUpView,
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    true);
                                            popupWindow.setTouchable(true);
                                            popupWindow.setFocusable(true);
                                            popupWindow.setOutsideTouchable(true);
                                            TextView title=(TextView)popUpView.findViewById(R.id.title);
                                            final EditText hint=(EditText)popUpView.findViewById(R.id.edit_text);
                                            Button okButton=(Button)popUpView.findViewById(R.id.ok_button);
                                            title.setText("Hint For Password");
                                            hint.setHint("Enter Hint");
                                            okButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // An empty hint is refused, so setPassword always
                                                    // gets a non-empty hint. A hint of only spaces still
                                                    // passes.
                                                    if(!hint.getText().toString().equals("")){
                                                        // Saves firstPassword with the typed hint, closes
                                                        // the popup and leaves through onBackPressed, so set
                                                        // mode gets its slide-out. A custom toast then
                                                        // confirms the new password.
                                                        passwordStore.setPassword(firstPassword,hint.getText().toString());
                                                        popupWindow.dismiss();
                                                        onBackPressed();
                                                        LayoutInflater inflater = getLayoutInflater();
                                                        View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
                                                        TextView textView = (TextView) layout.findViewById(R.id.text);
                                                        textView.setText("Password set " + firstPassword);
                                                        Toast toast = new Toast(getApplicationContext());
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.setDuration(Toast.LENGTH_SHORT);
                                                        toast.setMargin(0, 0);
                                                        toast.setView(layout);
                                                        toast.show();
                                                    }
                                                    else
                                                        Toast.makeText(GalleryLockActivity.this,"Hint is mandatory for lock",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            popupWindow.showAtLocation(popUpView, Gravity.CENTER, 0, 0);
                                            final InputMethodManager inputMethodManager = (InputMethodManager) GalleryLockActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // Forces the soft keyboard open for the hint field.
                                            // The dismiss listener below hides it again however
                                            // the popup closes, by OK or by a touch outside.
                                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                                @Override
                                                public void onDismiss() {
                                                    inputMethodManager.hideSoftInputFromWindow(popUpView.getWindowToken(), 0);
                                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                                }
                                            });
                                            popUpView.setSystemUiVisibility(8);
                                        } else {
                                            // On a mismatch confirmingPassword stays true and
                                            // firstPassword is kept, so the next four digits are
                                            // compared against the same first entry again.
                                            vibrator.vibrate(80);
                                            Toast.makeText(GalleryLockActivity.this, "Password and Confirm password must match", Toast.LENGTH_SHORT).show();
                                            passwordView.setText("");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closes the database helper and clears the background and button images. The catch
            // covers the early-finish path of onCreate, where these fields are still null.
            passwordStore.close();
            mainBackground.setBackground(null);
            for (int i = 0; i < 10; i++) {
                numberButtons[i].setImageBitmap(null);
            }
        }
        catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the status and navigation bars in sticky immersive mode on each resume, so the
        // keypad stays full screen after returning from another activity. The LAYOUT flags keep
        // the content laid out as if the bars were absent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
