/*
 * Fetches the question list and shows it as a paged view with one dot per question, or shows a "no
 * question" panel when the list is empty or the request fails. loadQuestion drives the flow: its
 * callback builds the adapter and the dots through initAdapter, and a 401 reply sends the user
 * back to LoginActivity. The page listener and the previous field together keep the current page's
 * dot at full opacity and dim the one before it. As an IReload, reload clears the adapter and
 * fetches again, so it needs initAdapter to have run at least once.
 */
package com.dev.com.advisorpro

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.dev.com.advisorpro.adapter.AwnserPagerAdapter
import com.dev.com.advisorpro.client.IReload
import com.dev.com.advisorpro.global.Global
import com.dev.com.advisorpro.model.Question
import com.dev.com.advisorpro.viewpager.MyViewPager

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(), IReload {

    /**
     * Assigned only in initAdapter; because it is lateinit, reading it before then, as reload
     * does, throws.
     */
    lateinit var adapter : AwnserPagerAdapter
    /**
     * Index of the dot currently at full opacity; onPageSelected dims that dot before moving this
     * index to the new page.
     */
    var previous = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initView()

        loadQuestion()
    }

    private fun initView () {

        findViewById<Button>(R.id.reloadbutton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                loadQuestion()
            }

        })
    }

    private fun loadQuestion () {
        // Each fetch starts with the panel hidden and the progress bar and logo shown; the
        // callbacks decide what replaces them.
        findViewById<LinearLayout>(R.id.no_question).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.progressBar2).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE

        Global.getInstance().getRestClientAdvisor(this@MainActivity).getQuestion().enqueue(object : Callback<ArrayList<Question>> {
            override fun onFailure(call: Call<ArrayList<Question>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar2).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.no_question).visibility = View.VISIBLE
                Toast.makeText(this@MainActivity, "Please try again", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<ArrayList<Question>>, response: Response<ArrayList<Question>>) {
                findViewById<ProgressBar>(R.id.progressBar2).visibility = View.INVISIBLE
                if (response.isSuccessful()) {
                    // A non-empty list hides the logo and builds the pager; an empty list clears
                    // old dots and fades the panel in.
                    if (response.body()!!.isNotEmpty()) {
                        findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE
                        findViewById<LinearLayout>(R.id.no_question).visibility = View.INVISIBLE
                        initAdapter(response.body()!!)
                    } else {
                        // Any exception from clearing the dots is ignored, so the panel still
                        // appears.
                        try {
                            findViewById<LinearLayout>(R.id.indicator).removeAllViews()
                        } catch (e: Exception) {

                        }
                        val animation = AlphaAnimation(0.0f, 1.0f)
                        animation.setInterpolator(DecelerateInterpolator())
                        // The panel fades from transparent to opaque over 1000 ms, slowing toward
                        // the end.
                        animation.setDuration(1000)
                        findViewById<LinearLayout>(R.id.no_question).setAnimation(animation)
                        findViewById<LinearLayout>(R.id.no_question).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE
                    }

                } else if (response.code() == 401) {
                    // A 401 reply opens LoginActivity so the user signs in again; this activity is
                    // not finished.
                    intent = Intent(this@MainActivity, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    // Other error codes show the panel without a toast; the progress bar was
                    // already hidden above.
                    findViewById<LinearLayout>(R.id.no_question).visibility = View.VISIBLE
                }

            }

        })

    }

    private fun initAdapter(questionPublication : ArrayList<Question>){
        val addImg: Drawable = resources.getDrawable(R.drawable.unfocus_dot)
        // Converts dp to pixels by densityDpi / 160 (DENSITY_DEFAULT): at 480 dpi the factor is 3,
        // so the 4 dp margin becomes 12 px.
        val widthMargin =  (4 * (resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()))

        // Uses the same scale for the 15 dp dot, 15 × 3 = 45 px at 480 dpi; every dot shares this
        // one LayoutParams.
        val widthAndHeigthImage = (15 * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT.toFloat())).toInt()
        var params = LinearLayout.LayoutParams(widthAndHeigthImage, widthAndHeigthImage, 1.0f)
        params.setMargins(widthMargin.toInt(), widthMargin.toInt(), widthMargin.toInt(), widthMargin.toInt())
        adapter = AwnserPagerAdapter(questionPublication, this@MainActivity, this@MainActivity, findViewById(R.id.view_pager), findViewById(R.id.dots_indicator), findViewById(R.id.indicator) )


        findViewById<LinearLayout>(R.id.indicator).removeAllViews()
        for (i in questionPublication.indices) {
            val imgCircle = ImageView(this@MainActivity)
            imgCircle.setImageDrawable(addImg)
            imgCircle.setLayoutParams(params)
            findViewById<LinearLayout>(R.id.indicator).addView(imgCircle)
            // The weight sum grows with each dot and ends equal to the question count, so every
            // dot, each with weight 1, gets an equal share.
            findViewById<LinearLayout>(R.id.indicator).setWeightSum((i+1).toFloat())


            // The first dot starts at full opacity to match page 0, which is set below; the rest
            // start at half opacity.
            if (i == 0) {
                imgCircle.alpha = 1f
            } else {
                imgCircle.alpha = 0.5f
            }
        }

        findViewById<MyViewPager>(R.id.view_pager).setAdapter(adapter)
        findViewById<MyViewPager>(R.id.view_pager).setVisibility(View.VISIBLE)

        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.setInterpolator(DecelerateInterpolator())
        animation.setDuration(1000)
        findViewById<MyViewPager>(R.id.view_pager).setAnimation(animation)

        findViewById<MyViewPager>(R.id.view_pager).setCurrentItem(0)

        findViewById<MyViewPager>(R.id.view_pager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            override fun onPageSelected(number: Int) {
                // The null checks skip the update when the indicator has no child at that index,
                // such as a previous value beyond the current dot count.
                if (findViewById<LinearLayout>(R.id.indicator) != null && findViewById<LinearLayout>(R.id.indicator)
                        .getChildAt(previous) != null) {
                    val image = findViewById<LinearLayout>(R.id.indicator)
                        .getChildAt(previous)
                    image.alpha = 0.5f
                }
                // Example: moving from page 0 to page 2 sets dot 0 to 0.5, then previous becomes 2
                // and dot 2 goes to 1.
                previous = number
                if (findViewById<LinearLayout>(R.id.indicator) != null && findViewById<LinearLayout>(R.id.indicator)
                        .getChildAt(previous) != null) {
                    val image = findViewById<LinearLayout>(R.id.indicator)
                        .getChildAt(previous)
                    image.alpha = 1f
                }

            }
        })
    }

    /**
     * Called through IReload; empties the adapter and then runs the same fetch as the reload
     * button.
     */
    override fun reload() {
        adapter.clear()
        loadQuestion()
    }

}
