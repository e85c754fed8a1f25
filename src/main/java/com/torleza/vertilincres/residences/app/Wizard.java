/*
 * Shows a swipeable intro as a fragment: a ViewPager whose SectionsPagerAdapter builds one
 * PlaceholderFragment per page, three pages or four when TorlezaClass.Module_Info is set. One
 * page-change listener keeps the shared page counter, the dot indicators, the pager background and
 * the Next/Finish buttons in step with the current position. Next advances that counter, while
 * Skip and Finish both hand off to ExampleActivity through a TorlezaClass helper. Each page fills
 * one of its prepared layouts from static TorlezaClass values. The profile page can swap the
 * activity's fragment_container for another fragment and keeps the way back on the back stack.
 */
package com.torleza.vertilincres.residences.app;

import android.animation.ArgbEvaluator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torleza.vertilincres.residences.app.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Intro pager shown as a fragment. It has three or four pages, depending on
 * TorlezaClass.Module_Info, plus dot indicators and next, skip and finish buttons. Each page
 * sets its own background.
 */
public class Wizard extends Fragment {
    static final String TAG = "PagerActivity";

    CoordinatorLayout mCoordinator;

    SectionsPagerAdapter mSectionsPagerAdapter;

    ImageButton mNextBtn;
    Button mSkipBtn;
    Button mFinishBtn;

    ImageView zero;
    ImageView one;
    ImageView two;
    ImageView three;
    /**
     * Filled in onCreateView in pager order, so index i is the dot for position i;
     * updateIndicators relies on that order.
     */
    ImageView[] indicators;

    private ViewPager mViewPager;

    /**
     * Helper that opens ExampleActivity for Skip and Finish; it needs its activity field set in
     * onCreateView before any button is pressed.
     */
    private TorlezaClass mygaleclass = new TorlezaClass();


    /**
     * Reuses the fragment already registered under tag, or builds one from the class name, then
     * replaces fragment_container with it under the same tag so a later call finds it again;
     * nothing is added to the back stack.
     */
    private void replaceFragment(String fragmentName, String tag){
        //Create new fragment and transaction
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment newFragment = fragmentManager.findFragmentByTag(tag);

        if (newFragment==null) {
            newFragment = Fragment.instantiate(getActivity(), fragmentName);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //Replace fragment
        transaction.replace(R.id.fragment_container, newFragment,tag);

        transaction.commit();
    }


    /**
     * Same steps as replaceFragment: look up by tag, instantiate from the class name when absent,
     * replace fragment_container under that tag and commit without a back-stack entry.
     */
    private void replaceFragment2(String fragmentName, String tag){
        //Create new fragment and transaction
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment newFragment = fragmentManager.findFragmentByTag(tag);

        if (newFragment==null) {
            newFragment = Fragment.instantiate(getActivity(), fragmentName);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //Replace fragment
        transaction.replace(R.id.fragment_container, newFragment,tag);

        transaction.commit();
    }

    int lastLeftValue = 0;
    /**
     * Current pager position, shared by the listener and the Next button; onPageSelected rewrites
     * it after swipes so Next always steps from the page actually shown.
     */
    int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wizard_fragment, container, false);
        // Built on this fragment's child fragment manager, so the page fragments live and go with
        // the pager that holds them.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Must be set before the Skip or Finish handlers can run, since the helper starts the next
        // activity from it.
        mygaleclass.miact = getActivity();

        mNextBtn = (ImageButton) view.findViewById(R.id.intro_btn_next);
        // On API 21 and below the chevron drawable is tinted white in code before it is shown.
        if(Build.VERSION.SDK_INT<=21){
            mNextBtn.setImageDrawable(Utils.tintMyDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_chevron_right_24dp),Color.WHITE));
        }

        mSkipBtn = (Button) view.findViewById(R.id.intro_btn_skip);
        mFinishBtn = (Button) view.findViewById(R.id.intro_btn_finish);

        zero = (ImageView) view.findViewById(R.id.intro_indicator_0);
        one = (ImageView) view.findViewById(R.id.intro_indicator_1);
        two = (ImageView) view.findViewById(R.id.intro_indicator_2);
        three = (ImageView) view.findViewById(R.id.intro_indicator_3);

        mCoordinator = (CoordinatorLayout) view.findViewById(R.id.main_content);

        indicators = new ImageView[]{zero, one, two, three};
        // The fourth dot appears only when the adapter reports four pages, so the dots match
        // getCount.
        if(TorlezaClass.Module_Info) {
            three.setVisibility(View.VISIBLE);
        }
        else{
            three.setVisibility(View.GONE);
        }

        mViewPager = (ViewPager) view.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The page listener is attached only further down, so this jump does not reach
        // onPageSelected; the indicators are therefore updated directly on the next line.
        mViewPager.setCurrentItem(page);
        updateIndicators(page);

        final int color1 = ContextCompat.getColor(getContext(), R.color.cyan);
        final int color2 = ContextCompat.getColor(getContext(), R.color.orange);
        final int color3 = ContextCompat.getColor(getContext(), R.color.green);
        final int color4 = ContextCompat.getColor(getContext(), R.color.green);

        final ArgbEvaluator evaluator = new ArgbEvaluator();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the Next counter in step with swipes: after a swipe to position 2, Next
                // sets page to 3.
                page=position;
                updateIndicators(position);
                // The background follows the selected page; position 3 has no case here, so its
                // image comes only from onPageScrolled.
                switch(position){

                    case 0:
                        mViewPager.setBackgroundResource(R.drawable.welcome1);
                        break;
                    case 1:
                        mViewPager.setBackgroundResource(R.drawable.welcome2);
                        break;
                    case 2:
                        mViewPager.setBackgroundResource(R.drawable.welcome3);
                        break;
                    case 3:
                        mViewPager.setBackgroundResource(R.drawable.welcome4);
                        break;
                }

                // The last index is 3 with four pages and 2 with three; on the last page Next is
                // hidden and Finish is shown, and on every other page the reverse.
                if(TorlezaClass.Module_Info) {
                    mNextBtn.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
                    mFinishBtn.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
                }else{
                    mNextBtn.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                    mFinishBtn.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // position is the leftmost visible page during a drag, and this switch runs on
                // each scroll callback, so the background follows that page rather than the
                // selected one.
                switch(position){

                    case 0:
                        mViewPager.setBackgroundResource(R.drawable.welcome1);
                        break;
                    case 1:
                        mViewPager.setBackgroundResource(R.drawable.welcome2);
                        break;
                    case 2:
                        mViewPager.setBackgroundResource(R.drawable.welcome3);
                        break;
                    case 3:
                        // The last page's background is loaded from the project server
                        try {
                            // Position 3 only exists with Module_Info. The format adds no slash
                            // after PROJECT_URL, so it must end with "/". On a failed download only the
                            // stack trace is printed and the previous background stays.
                            URL url = new URL(String.format("%smobile/graphics/backgrounds/%s",TorlezaClass.PROJECT_URL,TorlezaClass.background3Content));
                            // The stream is decoded in full and closed before the bitmap is
                            // wrapped; the drawable takes the fragment's resources for display
                            // density.
                            InputStream is = (InputStream) url.openConnection().getInputStream();
                            Bitmap bitmap  = BitmapFactory.decodeStream(is);
                            is.close();
                            BitmapDrawable bdrawable = new BitmapDrawable(getResources(),bitmap);
                            mViewPager.setBackgroundDrawable(bdrawable);
                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increments the shared counter and scrolls there with animation; onPageSelected
                // then sets page again to the same value and refreshes the dots and buttons.
                page += 1;
                mViewPager.setCurrentItem(page, true);
            }
        });

        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skip leaves the wizard for ExampleActivity through the helper, from any page.
                mygaleclass.steptoactivity(ExampleActivity.class);
            }
        });

        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finish, shown only on the last page, opens the same ExampleActivity as Skip.
                mygaleclass.steptoactivity(ExampleActivity.class);
            }
        });

        // Written each time the view is created, before any button is pressed, so the setting
        // reads "false" however the user leaves the wizard.
        Utils.saveSharedSetting(getActivity(), "user_first_time", "false");
        return view;
    }

    /**
     * One pager page; the section number in its arguments picks which of the inflated layouts is
     * shown and what text it carries.
     */
    public static class PlaceholderFragment extends Fragment {

        int bgs[] = new int[]{
                R.drawable.ic_flight_24dp,
                R.drawable.ic_mail_24dp,
                R.drawable.ic_explore_24dp,
        };

        ImageView img;
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The empty public constructor lets the framework recreate the fragment; the section
         * number survives that because it travels in the arguments bundle, not in a field.
         */
        public PlaceholderFragment() {
        }

        /**
         * sectionNumber is 1-based, as passed by SectionsPagerAdapter.getItem.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pager, container, false);

            final TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            final TextView textView2 = (TextView) rootView.findViewById(R.id.section_label2);
            final TextView textView3 = (TextView) rootView.findViewById(R.id.section_label3);
            final TextView textView4 = (TextView) rootView.findViewById(R.id.section_label4);
            final TextView textView5 = (TextView) rootView.findViewById(R.id.section_label5);
            final TextView textView6 = (TextView) rootView.findViewById(R.id.section_label6);
            final TextView textView7 = (TextView) rootView.findViewById(R.id.section_label7);
            final TextView textView8 = (TextView) rootView.findViewById(R.id.textView34);
            final TextView textView9 = (TextView) rootView.findViewById(R.id.textView35);
            final LinearLayout principal = (LinearLayout) rootView.findViewById(R.id.ly2);
            final LinearLayout secundary = (LinearLayout) rootView.findViewById(R.id.ly3);
            final LinearLayout terciary = (LinearLayout) rootView.findViewById(R.id.ly4);
            final LinearLayout fourth = (LinearLayout) rootView.findViewById(R.id.ly5);
            final Button bt1 = (Button) rootView.findViewById(R.id.btn_action);
            final Button bt3 = (Button) rootView.findViewById(R.id.btn_action2);
            // Hidden by default and shown again only by the welcome and profile cases.
            principal.setVisibility(View.GONE);


            int seccion = getArguments().getInt(ARG_SECTION_NUMBER);
            // Converts to the 0-based case number: adapter position 2 gives newInstance(3), so
            // seccion becomes 2 and the "Go back" page is built. A number outside 1 to 4 matches
            // no case and leaves only this default hidden.
            seccion = seccion - 1;
            switch (seccion) {
                case 0:
                    terciary.setVisibility(View.GONE);
                    textView9.setVisibility(View.GONE);
                    principal.setVisibility(View.VISIBLE);
                    secundary.setVisibility(View.GONE);
                    fourth.setVisibility(View.GONE);


                    principal.setBackground(getResources().getDrawable(R.drawable.esquinas_redondeadas_white));
                    textView8.setVisibility(View.GONE);
                    // The project name from TorlezaClass replaces the placeholder token in the
                    // welcome title.
                    textView.setText("Welcome to <COMMUNITYNAME>".replace("<COMMUNITYNAME>",TorlezaClass.PROJECT_NAME));
                    textView2.setText("Next we will show you a couple of tips on how to navigate and update your information and preferences");

                    // Both action buttons stay hidden on the welcome page even though their click
                    // handlers are still attached below.
                    bt3.setVisibility(View.GONE);
                    bt1.setVisibility(View.GONE);

                    break;
                case 1:
                    // Menu tip page; fourth and the two buttons are not touched here, so they keep
                    // their layout visibility.
                    textView8.setVisibility(View.VISIBLE);
                    textView9.setVisibility(View.GONE);
                    principal.setVisibility(View.GONE);

                    /* ------------------ Here is about full menu. ---------------------------*/
                    secundary.setVisibility(View.VISIBLE);
                    terciary.setVisibility(View.GONE);
                    textView3.setText("Click here for full menu");
                    textView4.setText("You can always click here from any screen to display the full menu of options available in your community");

                    break;
                case 2:
                    // ------------------Here is about Returning to the main dashboard. -----------------------

                    textView8.setVisibility(View.GONE);
                    // "Go back" tip page; as in case 1, fourth and the buttons keep their layout
                    // visibility.
                    textView9.setVisibility(View.VISIBLE);
                    principal.setVisibility(View.GONE);
                    secundary.setVisibility(View.GONE);
                    terciary.setVisibility(View.VISIBLE);


                    textView5.setText("Go back");
                    textView6.setText("You can always click here from any module to return to the main dashboard");
                    break;
                // Profile page, reachable only when getCount returns 4, which happens only with
                // Module_Info.
                case 3:
                    textView8.setVisibility(View.GONE);
                    textView9.setVisibility(View.GONE);
                    principal.setVisibility(View.VISIBLE);
                    secundary.setVisibility(View.GONE);
                    terciary.setVisibility(View.GONE);

                    /* ------------------ Here is About Updating the user information. -----------------------*/
                    principal.setBackground(getResources().getDrawable(R.drawable.esquinas_redondeadas_white));


                    textView.setText("Your Profile");
                    textView2.setText("This is the information we have currently in the system for you, would you like to update it?");

                    // Built from static TorlezaClass values read when the page is created. Spaces
                    // are stripped from the phone number, so my_Phone must be non-null at that
                    // point.
                    textView7.setText("Name: "+TorlezaClass.NameUserID+"\nUnit: "+TorlezaClass.unit+"\nEmail: "+ TorlezaClass.myEmail+"\nMobile: "+ TorlezaClass.myMobile+"\nTelephone: "+ TorlezaClass.my_Phone.replace(" ","")+"\n");
                    fourth.setVisibility(View.VISIBLE);

                    /* -------------------- Method for the button in the 4th section. ------------------------*/
                    bt1.setVisibility(View.VISIBLE);
                    bt3.setVisibility(View.VISIBLE);
                    break;
            }

            // Both handlers are attached on every page, but only the profile case makes the
            // buttons visible.
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the profile editor in place of the activity's current content.
                    onReplaceFragment(MyInformationFragment.class);

                }
            });

            bt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opens the dashboard in place of the activity's current content.
                    onReplaceFragment(DashboardFragment.class);

                }
            });


            return rootView;
        }

        /**
         * Builds the target with its public no-argument constructor. It then replaces
         * fragment_container through the activity's fragment manager rather than the pager's child
         * manager, and adds the change to the back stack so Back returns to the wizard.
         */
        public void onReplaceFragment(Class fragmentClass) {

            Fragment fragment = null;

            try {
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * An inner, non-static class, so it reads the same TorlezaClass.Module_Info as the indicator
     * and last-page checks in onCreateView.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Maps 0-based pager positions to 1-based section numbers, so position 0 gives section
            // 1.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // The count must agree with the fourth dot's visibility and with the last-page index
            // used in onPageSelected; all three read the same flag.
            if(TorlezaClass.Module_Info) {
                return 4;
            }
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 3 give titles; any other position gives null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
                case 3:
                    return "SECTION 4";
            }
            return null;
        }
    }

    /**
     * Uses the selected drawable for the dot whose index equals position and the unselected one
     * for the rest; position 1 lights indicator_1 only. All four dots are set, including a hidden
     * fourth, so indicators must be filled before this is called.
     */
    void updateIndicators(int position) {
        for(int i=0; i<indicators.length; i++) {
            indicators[i].setBackgroundResource(
                    i== position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
            );
        }


    }
}
