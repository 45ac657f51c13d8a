/*
 * Logs in, opens MainActivity and checks the question pager: one page and one indicator dot per
 * open question, the rating and comment views of a page, and what sending an answer does to the
 * toast, the pages and the server. Helpers pick the page on show and read its views, and send
 * rates, comments and taps send. HTTP is waited for with settle, and posted delays with wait,
 * which moves the main looper's clock. Id 123 is expected to have three open questions and 789
 * none.
 */
package com.dev.com.advisorpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dev.com.advisorpro.global.Global;
import com.dev.com.advisorpro.viewpager.MyViewPager;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /** The page on show: the pager's child whose counter reads its position. */
    private static View page(MainActivity activity) {
        MyViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager also keeps the pages beside the current one as children, so the shown page is
        // picked by its counter. The counter is expected to read the position plus one and a
        // space, e.g. "1 " for item 0.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (text(child, R.id.number).equals((pager.getCurrentItem() + 1) + " ")) {
                return child;
            }
        }
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String counter(View page) {
        // Joined, number and numberend read like "1 / 3".
        return text(page, R.id.number) + text(page, R.id.numberend);
    }

    private static LinearLayout dots(MainActivity activity) {
        return activity.findViewById(R.id.indicator);
    }

    private static View loadToast(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // LoadToast.show() adds its view last to the content frame, so right after send() the last
        // child is that toast.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static void send(View page, int rating, String comment) {
        ((RatingBar) page.findViewById(R.id.ratingBar)).setRating(rating);
        ((EditText) page.findViewById(R.id.comment)).setText(comment);
        page.findViewById(R.id.send).performClick();
    }

    private static void wait(int millis) {
        // Robolectric's paused main looper runs delayed posts only when its clock moves, so this
        // makes e.g. the toast's 1 s removal happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsOnePageAndDotPerOpenQuestion() throws Exception {
        MainActivity activity = openQuestions("123");
        View page = page(activity);
        assertEquals("1 / 3", counter(page));
        assertEquals("How was the welcome?", text(page, R.id.question));
        assertEquals(3, dots(activity).getChildCount());
        ((MyViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals("How was the meal?", text(page(activity), R.id.question));
        // The current dot is marked by alpha 1, the others by 0.5.
        assertEquals(0.5f, dots(activity).getChildAt(0).getAlpha(), 0);
        assertEquals(1f, dots(activity).getChildAt(1).getAlpha(), 0);
    }

    @Test
    public void answersEveryQuestionThenThanksAndCloses() throws Exception {
        MainActivity activity = openQuestions("123");
        // left is the number of open questions: 3, 2, 1. Each round answers the page on show (the
        // first) and expects it removed, so the next round's counter reads "1 / left".
        for (int left = 3; left > 0; left--) {
            View page = page(activity);
            send(page, 4, "Bien " + left);
            View toast = loadToast(activity);
            // Child 1 of the toast is its text, placed after the progress circle.
            assertEquals("Envoie en cours", ((TextView) ((ViewGroup) toast).getChildAt(1)).getText().toString());
            settle();
            // Split into two 500 ms steps: the thanks toast and green colour are expected after
            // the first, and the page removal only after the second.
            wait(500);
            assertEquals("Merci pour votre réponse", ShadowToast.getTextOfLatestToast());
            assertEquals(Color.parseColor("#00a050"), ((ColorDrawable) toast.getBackground()).getColor());
            wait(500);
            if (left > 1) {
                assertEquals("1 / " + (left - 1), counter(page(activity)));
                assertEquals(left - 1, dots(activity).getChildCount());
            } else {
                // The last answer keeps its page and shows the thanks view instead.
                assertEquals(View.VISIBLE, page.findViewById(R.id.thanks).getVisibility());
            }
        }
        // The activity is expected to close itself within these 3 s.
        wait(3000);
        assertTrue(activity.isFinishing());
        JsonObject last = server.bodies.get(server.bodies.size() - 1);
        // Four bodies: the login and three answers. The last answer is for publication 3, with
        // rating 4 and the last round's comment.
        assertEquals(4, server.bodies.size());
        assertEquals(3, last.get("publication_id").getAsInt());
        assertEquals("Bien 1", last.get("comment").getAsString());
        assertEquals(4, last.get("rating").getAsInt());
    }

    @Test
    public void answeringTheLastOfSeveralPagesShowsTheOneBefore() throws Exception {
        MainActivity activity = openQuestions("123");
        ((MyViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        send(page(activity), 5, "");
        settle();
        wait(500);
        wait(500);
        assertEquals("How was the meal?", text(page(activity), R.id.question));
        assertEquals("2 / 2", counter(page(activity)));
    }

    @Test
    public void aSecondSendOrAnotherPageRemovesOnlyTheAnsweredQuestions() throws Exception {
        MainActivity activity = openQuestions("123");
        View first = page(activity);
        send(first, 4, "");
        settle();
        // A second tap on the answered page, then an answer on page 2, must still remove only
        // those two questions, leaving the third question and one dot.
        first.findViewById(R.id.send).performClick();
        settle();
        ((MyViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        send(page(activity), 5, "");
        settle();
        wait(500);
        wait(500);
        assertEquals("How were the activities?", text(page(activity), R.id.question));
        assertEquals(1, dots(activity).getChildCount());
    }

    @Test
    public void closeGoesBack() throws Exception {
        MainActivity activity = openQuestions("123");
        page(activity).findViewById(R.id.closel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheQuestionInTheDeviceLanguage() throws Exception {
        String[][] cases = {{"fr", "Comment était l'animation ?"}, {"en", "How were the activities?"}, {"pt", "Como foram as atividades?"}, {"ja", "How were the activities?"}};
        for (String[] language : cases) {
            // Each round opens a new MainActivity after setting the default locale; Japanese is
            // expected to give the English text.
            Locale.setDefault(new Locale(language[0]));
            assertEquals(language[1], text(page(openQuestions("456")), R.id.question));
        }
    }

    @Test
    public void ratingSetsSmileyLabelAndColour() throws Exception {
        View page = page(openQuestions("456"));
        RatingBar stars = page.findViewById(R.id.ratingBar);
        // Each row holds the stars, label, star tint and smiley drawable expected for that rating.
        Object[][] cases = {
                {1, "Catastrophique", "#e25953", R.drawable.un},
                {2, "Pas terrible", "#ff7700", R.drawable.deux},
                {3, "Moyen", "#ffbf00", R.drawable.trois},
                {4, "Super", "#B5E655", R.drawable.quatre},
                {5, "Excellent, Bravo !", "#00a050", R.drawable.cinq}};
        for (Object[] rating : cases) {
            stars.setRating((Integer) rating[0]);
            assertEquals(rating[1], text(page, R.id.notation));
            // Layer 2 of a RatingBar's progress drawable is the filled-star layer.
            // PorterDuffColorFilter equality compares colour and mode, so the app must tint it
            // with SRC_ATOP.
            assertEquals(new PorterDuffColorFilter(Color.parseColor((String) rating[2]), PorterDuff.Mode.SRC_ATOP),
                    ((LayerDrawable) stars.getProgressDrawable()).getDrawable(2).getColorFilter());
            assertEquals(rating[3], shadowOf(((ImageView) page.findViewById(R.id.smiley)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(1f, page.findViewById(R.id.send).getAlpha(), 0);
    }

    @Test
    public void commentCounterChangesColourAt170And200() throws Exception {
        View page = page(openQuestions("456"));
        EditText comment = page.findViewById(R.id.comment);
        TextView size = page.findViewById(R.id.size);
        // These are the edges of the colour ranges: 170 is still green, 171 takes another drawable
        // and 200 is red, while the counter shows length over 200.
        int[][] cases = {{170, R.drawable.rounded_green}, {171, R.drawable.rounded_login_active}, {200, R.drawable.rounded_red}};
        for (int[] length : cases) {
            comment.setText("a".repeat(length[0]));
            assertEquals(length[0] + "/200", size.getText().toString());
            assertEquals(length[1], shadowOf(size.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void sendWithoutRatingPostsNothing() throws Exception {
        MainActivity activity = openQuestions("456");
        page(activity).findViewById(R.id.send).performClick();
        settle();
        assertEquals("Merci de mettre une note de 1 à 5", ShadowToast.getTextOfLatestToast());
        // The single body is the login POST, so no answer went out.
        assertEquals(1, server.bodies.size());
    }

    @Test
    public void aRefusedAnswerMarksTheLoadToastFailedAndKeepsThePage() throws Exception {
        MainActivity activity = openQuestions("456");
        // The server maps only the tokens it issued, so the answer POST is expected to get 401
        // from its answer handler. The app must then colour the toast red and keep the page with
        // thanks hidden.
        Global.token = "unknown";
        send(page(activity), 3, "");
        // Taken before settle, so the view is still held after LoadToast's delayed removal takes
        // it off the frame.
        View toast = loadToast(activity);
        settle();
        wait(1000);
        assertEquals(Color.parseColor("#e25953"), ((ColorDrawable) toast.getBackground()).getColor());
        assertEquals(View.INVISIBLE, page(activity).findViewById(R.id.thanks).getVisibility());
    }

    @Test
    public void asksToRetryAnAnswerWithNoServer() throws Exception {
        MainActivity activity = openQuestions("456");
        pointAt(noServer());
        send(page(activity), 3, "");
        settle();
        assertEquals("Merci de ré-essayer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOutsideTheCommentHidesTheKeyboard() throws Exception {
        MainActivity activity = openQuestions("456");
        View page = page(activity);
        EditText comment = page.findViewById(R.id.comment);
        comment.requestFocus();
        // Robolectric answers getCurrentFocus() only with what the test sets.
        shadowOf(activity).setCurrentFocus(comment);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(comment, 0);
        page.findViewById(R.id.other).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void showsThePanelWithNoOpenQuestion() throws Exception {
        MainActivity activity = openQuestions("789");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_question).getVisibility());
    }

    @Test
    public void anotherErrorShowsThePanel() throws Exception {
        // With no contexts, the JDK HttpServer answers every path with 404, an error that is
        // neither a refused connection nor 401.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.start();
        pointAt("http://127.0.0.1:" + bare.getAddress().getPort() + "/");
        MainActivity activity = openMain();
        bare.stop(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_question).getVisibility());
    }

    @Test
    public void reloadFetchesAgainAfterNoServer() throws Exception {
        logIn("123");
        // Only the questions fetch meets the closed port; login already went to the working
        // server.
        pointAt(noServer());
        MainActivity activity = openMain();
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_question).getVisibility());
        pointAt(address);
        activity.findViewById(R.id.reloadbutton).performClick();
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.no_question).getVisibility());
        assertEquals(3, dots(activity).getChildCount());
        // A second reload must replace the pages rather than add to them, so there are still three
        // dots.
        activity.reload();
        settle();
        assertEquals(3, dots(activity).getChildCount());
    }

    @Test
    public void anUnknownTokenOpensTheLogin() throws Exception {
        // No session has this token, so the server answers the questions call with 401, which must
        // lead back to LoginActivity.
        Global.token = "unknown";
        MainActivity activity = openMain();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
