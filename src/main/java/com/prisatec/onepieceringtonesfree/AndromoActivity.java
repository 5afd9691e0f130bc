/*
 * Gives every screen the same start: the subclass supplies the layout through setContentView, then
 * this class finds the toolbar in it, makes it the action bar and shows the up arrow when the
 * screen has a parent to return to. After the subclass's own onCreate, onPostCreate passes the
 * toolbar's colour to onToolbarSwatchReady and queues onDelayedAdLoad; both hooks do nothing
 * unless overridden. The up arrow and the home item both rest on isParentReachable, so the two
 * stay in step.
 */
package com.prisatec.onepieceringtonesfree;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar and its up button, and hands the
 * toolbar's colours to the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity has a parent screen to go up to: one listed before it in its
     * parent class names.
     */
    public static class ParentChecker
    {
        /**
         * Example: with parents {"Main", "Detail"} in package p, an activity of class p.Detail
         * sits at index 1 and is reachable, p.Main at index 0 is not, and a class not listed or a
         * null array gives false. Entries are simple names joined to the app's package name.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            String[] parents = activity.getParentClassNamesArray();
            String name = activity.getClass().getName();
            for (int i = 0; parents != null && i < parents.length; i++)
            {
                if (name.equals(activity.getPackageName() + "." + parents[i])) return i > 0;
            }
            return false;
        }
    }

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since the toolbar is looked up inside it.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screen's views exist only after the subclass's onCreate, so the colours go out here.
     * -1 stands for a colour the toolbar does not give. Ads load once the screen is up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null)
        {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
        }
        // Posting queues the ad load for a later turn of the main thread's queue instead of
        // running it inside onPostCreate.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    /**
     * The menu is inflated by the subclass; this ends the chain at the framework.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the screen, returning to whatever lay below it instead of starting the
        // parent anew; without a reachable parent the item goes on to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
