/*
 * Pages through a shared list of Question objects, one page each, where the user picks a 1 to 5
 * star rating, writes an optional comment and sends both with the question's publication id to the
 * Global REST client. The list, pager and dot indicator are owned by the caller and changed here:
 * a successful send removes the answered question and its dot, then notifies and reselects so the
 * next question shows. When the sent question was the only one left, a thank-you view fades in
 * instead, and an IReload activity is reloaded and finished. Sending is gated by the send button's
 * alpha, which only the rating listener raises.
 */
package com.dev.com.advisorpro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dev.com.advisorpro.R;
import com.dev.com.advisorpro.client.IReload;
import com.dev.com.advisorpro.global.Global;
import com.dev.com.advisorpro.model.Question;
import com.google.gson.JsonObject;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.Locale;

import net.steamcrafted.loadtoast.LoadToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AwnserPagerAdapter extends PagerAdapter {

    /**
     * Used for inflating pages, loading drawables and colours, and showing toasts.
     */
    private Context context;

    /**
     * The caller's own list, not a copy: removals on send and clear() change it for the caller
     * too.
     */
    private ArrayList<Question> publications;
    private String language;
    private Activity activity;
    private ViewPager pager;
    private LinearLayout indicator;
    private SpringDotsIndicator springDotsIndicator;

    public AwnserPagerAdapter(ArrayList<Question> publications, Context context, Activity activity, ViewPager pager, SpringDotsIndicator springDotsIndicator, LinearLayout indicator) {
        this.context = context;
        this.publications = publications;
        this.activity = activity;
        this.pager = pager;
        this.springDotsIndicator = springDotsIndicator;
        this.indicator = indicator;
        // Read once at construction. getDisplayLanguage names the language in that language
        // itself, e.g. "français", "Deutsch", "português" or "Nederlands", which is why the checks
        // below test "port" and "ne" rather than two-letter codes.
        this.language = Locale.getDefault().getDisplayLanguage();
    }

    @Override
    public int getCount() {
        // Follows the live list size, so every removal must be followed by notifyDataSetChanged
        // before the pager lays out again.
        return publications.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // This code never sets a tag on the pages it builds, so the lookup is indexOf(null). That
        // gives -1 unless the list holds a null, so after notifyDataSetChanged ViewPager destroys
        // and rebuilds each page, and page numbers and totals are recomputed.
        View view = (View) object;
        int index = this.publications.indexOf(view.getTag());

        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }


    //Builds the page view for the question at the given position
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final Question questionPublication = publications.get(position);
        // Inflated without attaching; instantiateItem adds it to the container itself just before
        // returning it.
        final ViewGroup itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.activity_answer, container, false);

        final LinearLayout other = itemView.findViewById(R.id.other);

        final RelativeLayout allLayout = itemView.findViewById(R.id.all);
        // Taps on the background areas and on the page root all dismiss the soft keyboard opened
        // by the comment field.
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("OUTSIDE CLICL", "OUTSITE CLIC");
                hideSoftKeyboard(activity);
            }
        });
        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("OUTSIDE CLICL", "OUTSITE CLIC");
                hideSoftKeyboard(activity);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("OUTSIDE CLICL", "OUTSITE CLIC");
                hideSoftKeyboard(activity);
            }
        });
        final ImageView smiley = itemView.findViewById(R.id.smiley);
        final ImageView pouce = itemView.findViewById(R.id.pouce);
        final RelativeLayout thanks = itemView.findViewById(R.id.thanks);
        final RatingBar ratingBar = itemView.findViewById(R.id.ratingBar);
        final TextView questionTextView = itemView.findViewById(R.id.question);
        final RelativeLayout notation_layout = itemView.findViewById(R.id.notationlayout);
        // Layer 1 of the bar's layer drawable is tinted near-white here; layer 2 is tinted per
        // rating in the rating listener.
        int col = Color.parseColor("#fafafa");
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(1).setColorFilter(col, PorterDuff.Mode.SRC_ATOP);
        final TextView schoolTxt = itemView.findViewById(R.id.school_name);
        final TextView number = itemView.findViewById(R.id.number);
        final TextView numberend = itemView.findViewById(R.id.numberend);

        // Position is zero-based, so the third of seven questions reads "3 / 7".
        number.setText(String.valueOf(position + 1) + " ");
        numberend.setText("/ " + publications.size());

        // Starting state: the thank-you view stays hidden and the rating verdict is hidden until a
        // star is picked.
        thanks.setVisibility(View.INVISIBLE);
        notation_layout.setVisibility(View.GONE);
        // The display language name is matched by its prefix to pick the question translation
        if (language != null) {
            if (language.toLowerCase().startsWith("fr")) {
                // When the chosen translation is null, the text keeps whatever the layout set;
                // only the unknown-language and null-language branches fall back from English to
                // French.
                if (questionPublication.getQuestion().getFr() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getFr());
                }
            } else if (language.toLowerCase().startsWith("es")) {

                if (questionPublication.getQuestion().getEs() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getEs());
                }
            } else if (language.toLowerCase().startsWith("de")) {
                if (questionPublication.getQuestion().getDe() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getDe());
                }
            } else if (language.toLowerCase().startsWith("port")) {
                if (questionPublication.getQuestion().getPtbr() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getPtbr());
                }
            } else if (language.toLowerCase().startsWith("en")) {
                if (questionPublication.getQuestion().getEn() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getEn());
                }
            } else if (language.toLowerCase().startsWith("ne")) {

                if (questionPublication.getQuestion().getNl() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getNl());
                }
            } else if (language.toLowerCase().startsWith("it")) {

                if (questionPublication.getQuestion().getIt() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getIt());
                }
            } else {

                if (questionPublication.getQuestion().getEn() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getEn());
                } else {
                    if (questionPublication.getQuestion().getFr() != null) {
                        questionTextView.setText(questionPublication.getQuestion().getFr());
                    }

                }
            }
        } else {
            if (questionPublication.getQuestion().getEn() != null) {
                questionTextView.setText(questionPublication.getQuestion().getEn());
            } else {
                if (questionPublication.getQuestion().getFr() != null) {
                    questionTextView.setText(questionPublication.getQuestion().getFr());
                }

            }
        }

        // The explanation shows until the first rating, when the listener hides it.
        final TextView explique = itemView.findViewById(R.id.explique);
        explique.setVisibility(View.VISIBLE);
        final TextView notation = itemView.findViewById(R.id.notation);
        final TextView size = itemView.findViewById(R.id.size);

        TextView closel = itemView.findViewById(R.id.closel);
        closel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the screen the same way as the system back button.
                activity.onBackPressed();
            }
        });
        final TextView send = itemView.findViewById(R.id.send);
        final EditText comment = itemView.findViewById(R.id.comment);

        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Length thresholds: 0 to 170 is green, 171 to 199 uses the login-active style,
                // and exactly 200 is red. Any length above 200 matches none of the three and keeps
                // the last background. For example 185 characters gives the login-active style and
                // "185/200".
                if (s.length() <= 170) {
                    size.setBackground(context.getResources().getDrawable(R.drawable.rounded_green));
                }
                if (s.length() > 170 && s.length() < 200) {
                    size.setBackground(context.getResources().getDrawable(R.drawable.rounded_login_active));
                }
                if (s.length() == 200) {
                    size.setBackground(context.getResources().getDrawable(R.drawable.rounded_red));
                }
                size.setText(s.length() + "/200");
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button is only fully opaque once a rating has been given
                if (send.getAlpha() == 1) {
                    JsonObject object = new JsonObject();
                    // The float rating is truncated to an int; the listener never leaves it below
                    // 1.
                    object.addProperty("rating", ((int) ratingBar.getRating()));
                    object.addProperty("comment", comment.getText().toString());
                    object.addProperty("publication_id", questionPublication.getQuestion_publication_id());
                    // The progress toast stays up until success() or error() is called on it in
                    // the callback.
                    final LoadToast lt = new LoadToast(context);
                    lt.setText("Envoie en cours");
                    lt.setBackgroundColor(context.getResources().getColor(R.color.white));
                    lt.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    lt.setTranslationY(80);
                    lt.setProgressColor(context.getResources().getColor(R.color.white));
                    lt.show();
                    // The call runs asynchronously; Retrofit on Android delivers the callbacks on
                    // the main thread, so the Handlers created there post to the main looper.
                    Call<JsonObject> call = Global.getInstance().getRestClientAdvisor(context).sendRespond(object);
                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response.isSuccessful()) {

                                // The success toast comes 500 ms after the response, and the list
                                // changes a further 500 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lt.success();
                                        Toast.makeText(context, "Merci pour votre réponse", Toast.LENGTH_LONG).show();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The question's index now, as earlier answers may
                                                // have moved it or already removed it.
                                                int index = publications.indexOf(questionPublication);
                                                // True only when a single question is left, because
                                                // index can then only be 0. The thank-you view
                                                // fades in and, 3 seconds later, an IReload activity
                                                // reloads and finishes. Any other activity stays on
                                                // this page.
                                                if ((index == (publications.size() - 1)) && publications.size() == 1) {

                                                    AlphaAnimation animation1 = new AlphaAnimation(0.f, 1.f);
                                                    animation1.setInterpolator(new DecelerateInterpolator());
                                                    animation1.setDuration(1500);
                                                    pouce.setAnimation(animation1);
                                                    thanks.setVisibility(View.VISIBLE);
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            // With a single question left the pager is already
                                                            // on page 0; the delay lets the fade-in and
                                                            // thank-you view show first.
                                                            pager.setCurrentItem(0, true);
                                                            if (activity instanceof IReload) {
                                                                ((IReload) activity).reload();
                                                                activity.finish();
                                                            }
                                                        }
                                                    }, 3000);


                                                } else if (index != -1) {

                                                    // Only reached when more than one question is left
                                                    // and this one is still in the list.
                                                    // The answered question leaves the shared list and
                                                    // its dot at the same index leaves the indicator.
                                                    // Reselecting the same index then shows the question
                                                    // that moved up. If it was the last page, ViewPager
                                                    // clamps to the new last page.
                                                    publications.remove(index);
                                                    indicator.removeView(indicator.getChildAt(index));
                                                    // Needed right after the removal: ViewPager throws
                                                    // if the count changes without notification.
                                                    notifyDataSetChanged();

                                                    pager.setCurrentItem(index, false);
                                                }
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            } else {

                                // A non-success HTTP status only marks the toast as failed, after
                                // 500 ms and with no message; the question stays, so the user can
                                // send again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lt.error();

                                    }
                                }, 500);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {

                            // Network or parse failures fail the toast at once and ask the user to
                            // retry.
                            lt.error();
                            Toast.makeText(context, "Merci de ré-essayer", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Reached while the send button is still translucent, i.e. before any rating
                    // on this page.
                    Toast.makeText(context, "Merci de mettre une note de 1 à 5", Toast.LENGTH_LONG).show();
                }
            }
        });


        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Each rating change hides the explanation and shows the verdict, so both stay in
                // step.
                explique.setVisibility(View.GONE);

                int col = Color.parseColor("#e25953");
                notation_layout.setVisibility(View.VISIBLE);
                // The float is truncated, so 3.5 stars gives "Moyen" with the amber colour. A
                // value above 5 matches no case, so the red default colour is used and the earlier
                // text and smiley remain.
                switch ((int) rating) {
                    case 5:
                        notation.setText("Excellent, Bravo !");
                        col = Color.parseColor("#00a050");
                        smiley.setImageDrawable(context.getResources().getDrawable(R.drawable.cinq));

                        break;
                    case 4:
                        smiley.setImageDrawable(context.getResources().getDrawable(R.drawable.quatre));
                        col = Color.parseColor("#B5E655");
                        notation.setText("Super");

                        break;
                    case 3:
                        smiley.setImageDrawable(context.getResources().getDrawable(R.drawable.trois));
                        col = Color.parseColor("#ffbf00");
                        notation.setText("Moyen");

                        break;
                    case 2:
                        smiley.setImageDrawable(context.getResources().getDrawable(R.drawable.deux));
                        col = Color.parseColor("#ff7700");
                        notation.setText("Pas terrible");

                        break;
                    case 0:
                    case 1:
                        notation.setText("Catastrophique");
                        smiley.setImageDrawable(context.getResources().getDrawable(R.drawable.un));
                        col = Color.parseColor("#e25953");
                        break;
                }
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(col, PorterDuff.Mode.SRC_ATOP);
                // Zero stars are raised to one, so what is sent is never 0 and matches the
                // "Catastrophique" verdict already shown.
                if (rating < 1) {
                    ratingBar.setRating(1);
                } else {
                    ratingBar.setRating(rating);
                }
                // Full opacity is the signal the send handler checks before posting.
                send.setAlpha(1);
            }
        });
        container.addView(itemView);
        return itemView;
    }

    /**
     * Static, so it can be called from the click listeners without the adapter. It does nothing
     * when the activity is null or no focused view has a window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
                inputMethodManager.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Pairs with instantiateItem, which added this same view to the container.
        container.removeView((View) object);

    }


    public void clear() {
        if (this.publications != null) {
            // Empties the caller's list as well, since the adapter holds the same reference;
            // notifying afterwards lets the pager drop every page.
            this.publications.clear();
        }

        this.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the match test.
        return view == object;
    }
}
