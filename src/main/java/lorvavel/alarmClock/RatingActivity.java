/*
 * Shows a rating screen with five rows and a button that opens this app's store page. onCreate
 * inflates the layout, wires the button to rateApp and adds rows for ratings 1 to 5, each built by
 * getRatingRow. A row holds that many star images, a colon and a face image picked by getImgFace.
 * rateApp tries a market: link first and falls back to a web link when no app handles it, then
 * closes the screen. Every size is given in dp and converted to pixels with the current display
 * metrics.
 */
package lorvavel.alarmClock;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavel.clock.R;

public class RatingActivity extends AppCompatActivity {

    LinearLayout linearRating;
    ScrollView scrollViewRating;
    Button btnRating;

    /*
     * Basic configuration
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        // Shows the up arrow in the action bar so the user can leave this screen from the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scrollViewRating = (ScrollView)findViewById(R.id.scrollViewRating);
        linearRating = (LinearLayout)findViewById(R.id.linearRating);
        btnRating = (Button)findViewById(R.id.btnRating);

        LinearLayout cell = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cell.setLayoutParams(layout);
        cell.setOrientation(LinearLayout.HORIZONTAL);

        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp(view);
            }
        });

        // Rows are appended in ascending order, so the one-star row sits at the top and the
        // five-star row at the bottom; each call builds a new view tree.
        linearRating.addView(getRatingRow(1));
        linearRating.addView(getRatingRow(2));
        linearRating.addView(getRatingRow(3));
        linearRating.addView(getRatingRow(4));
        linearRating.addView(getRatingRow(5));
    }

    /*
     * Rate App in Google Play Store
     */
    private void rateApp(View view) {
        // The store page is addressed by the running package name, so the link follows whatever
        // package this build is installed under.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it, and
        // MULTIPLE_TASK with NEW_DOCUMENT open it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Fallback for devices with no app for market: links: the same details page over http,
            // which a browser can open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
        // The screen closes after handing off, so pressing back from the store does not land here
        // again.
        finish();
    }

    /*
     * Add a row in rating list
     */
    private View getRatingRow(int rating) {
        Resources r = getResources();
        // 30dp top margin between rows, converted to pixels; at a density of 2.0 this is 60px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30, r.getDisplayMetrics());

        LinearLayout cell = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0,(int)px,0,0);
        cell.setLayoutParams(layout);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);

        // For rating 3, i runs 0, 1, 2 and each call gets total 2, so only the first star gets a
        // left margin and only the last a right margin.
        for(int i = 0; i < rating; i++) {
            View star = getImgRating(i,rating-1);
            cell.addView(star);
        }

        TextView dots = new TextView(this);
        dots.setText(":");
        dots.setTextSize(20);
        cell.addView(dots);

        View face = getImgFace(rating);
        cell.addView(face);

        return cell;
    }

    /**
     * Returns one 32dp square filled star. Margins depend on its place in the row: index 0 gets a
     * 10dp left margin, index equal to total gets a 10dp right margin, and a lone star (index 0,
     * total 0) gets both. Middle stars get no margins, so they sit flush against each other.
     */
    @SuppressLint("ResourceType")
    private View getImgRating(int index,int total) {
        Resources r = getResources();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, r.getDisplayMetrics());
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32, r.getDisplayMetrics());

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)size, (int)size);
        if(index == total) {
            if(index == 0) {
                layout.setMargins((int)margin, 0, (int)margin, 0);
            } else {
                layout.setMargins(0, 0, (int)margin, 0);
            }
        } else {
            if(index == 0) {
                layout.setMargins((int) margin, 0, 0, 0);
            } else {
                layout.setMargins(0, 0, 0, 0);
            }
        }

        ImageView rating = new ImageView(getApplicationContext());
        rating.setImageResource(R.drawable.star);
        rating.setLayoutParams(layout);

        return rating;
    }

    /**
     * Same size and margin rules as getImgRating, but the image is the star2 drawable instead of
     * star.
     */
    private View getImgRatingEmpty(int index,int total) {
        Resources r = getResources();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, r.getDisplayMetrics());
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32, r.getDisplayMetrics());

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)size, (int)size);
        if(index == total) {
            if(index == 0) {
                layout.setMargins((int)margin, 0, (int)margin, 0);
            } else {
                layout.setMargins(0, 0, (int)margin, 0);
            }
        } else {
            if(index == 0) {
                layout.setMargins((int) margin, 0, 0, 0);
            } else {
                layout.setMargins(0, 0, 0, 0);
            }
        }

        ImageView rating = new ImageView(getApplicationContext());
        rating.setImageResource(R.drawable.star2);
        rating.setLayoutParams(layout);

        return rating;
    }

    /**
     * Returns a 32dp square face image with 10dp on both sides. Ratings 1 to 4 map to face1 to
     * face4; any other value, including 5, zero or out-of-range numbers, falls through to face5.
     */
    private View getImgFace(int rating) {
        Resources r = getResources();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, r.getDisplayMetrics());
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32, r.getDisplayMetrics());

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int)size, (int)size);
        layout.setMargins((int)margin, 0, (int)margin, 0);

        ImageView face = new ImageView(getApplicationContext());
        if(1 == rating) {
            face.setImageResource(R.drawable.face1);
        } else if(2 == rating) {
            face.setImageResource(R.drawable.face2);
        } else if(3 == rating) {
            face.setImageResource(R.drawable.face3);
        } else if(4 == rating) {
            face.setImageResource(R.drawable.face4);
        } else {
            face.setImageResource(R.drawable.face5);
        }

        face.setLayoutParams(layout);

        return face;
    }
}
