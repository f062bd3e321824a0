/*
 * Pages three trend steps (1, 2 and 3) of a sensor as fragments in a ViewPager. Fragments are kept
 * alive and are hidden or shown rather than removed. instantiateItem and destroyItem queue add,
 * show and hide operations on one pending transaction, and finishUpdate commits that transaction.
 * setPrimaryItem moves menu visibility and the user-visible hint to the current page. fragmentMap
 * caches each fragment by step number, and the constructor picks the tab titles from the sensor
 * type and the packet's flux flag.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;

import java.util.ArrayList;
import java.util.HashMap;

public class TrendsStepAdapter extends PagerAdapter {

    /**
     * Maps a pager position to a step number, so position 0 is step 1. getCount, getItemPosition
     * and getItem all read this list.
     */
    private ArrayList<Integer> trendsSteps = new ArrayList();
    private ITTPeripheral.SensorType sensorType;
    private final FragmentManager mFragmentManager;
    /**
     * The transaction that instantiateItem and destroyItem both add to. It is null when nothing is
     * pending and is reset to null by finishUpdate.
     */
    private FragmentTransaction mCurTransaction = null;
    /**
     * The fragment last passed to setPrimaryItem, which is the only one whose menu and
     * user-visible hint are switched on.
     */
    private Fragment mCurrentPrimaryItem = null;
    private long baseId = 0;
    private String deviceName;
    private HashMap<Integer, Fragment> fragmentMap = new HashMap<>();
    /**
     * Set only for iAlert3 and iAlert3OHS sensors; for any other sensor type it stays null, and
     * getPageTitle would then throw.
     */
    private String[] tabTitles;

    public TrendsStepAdapter(FragmentManager mFragmentManager, ITTPeripheral.SensorType sensorType, String deviceName, Context context, LEPacket packet) {
        this.mFragmentManager = mFragmentManager;
        this.sensorType = sensorType;
        this.deviceName = deviceName;
        if (sensorType == ITTPeripheral.SensorType.iAlert3) {
            // The packet must be an iAlert3AdvertisingPacket, or this cast throws
            // ClassCastException.
            iAlert3AdvertisingPacket iAlert3Packet = (iAlert3AdvertisingPacket)packet;

            // For iAlert3, the flux flag changes only the second title.
            if (iAlert3Packet.isIAlert3WithFlux()) {
                tabTitles = new String[]{context.getString(R.string.ialert3_trends_title1),
                        context.getString(R.string.ialert3_trends_title2), context.getString(R.string.ialert3_trends_title3)};
            } else {
                tabTitles = new String[]{context.getString(R.string.ialert3_trends_title1),
                        context.getString(R.string.ialert3_trends_title2_no_flux), context.getString(R.string.ialert3_trends_title3)};
            }
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {

            iAlert3AdvertisingPacket iAlert3OHSPacket = (iAlert3AdvertisingPacket)packet;

            // For iAlert3OHS, the flux flag changes only the third title.
            if (iAlert3OHSPacket.isIAlert3WithFlux()) {
                tabTitles = new String[]{context.getString(R.string.ialert3_OHS_trends_title1),
                        context.getString(R.string.ialert3_OHS_trends_title2), context.getString(R.string.ialert3_OHS_trends_title3)};
            } else {
                tabTitles = new String[]{context.getString(R.string.ialert3_OHS_trends_title1),
                        context.getString(R.string.ialert3_OHS_trends_title2), context.getString(R.string.ialert3_OHS_trends_title3_no_flux)};
            }
        }

        // Steps are added in order, so indexOf(step) - 1 equals the step's position.
        trendsSteps.add(1);
        trendsSteps.add(2);
        trendsSteps.add(3);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its id, and their tags include that id, so a
        // container without an id cannot hold them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction is started lazily, so that every change in a single pager update is
        // committed together.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // Show the cached fragment for this step, or create and add a new one
        final Integer stepNumber = trendsSteps.get(position);
        // fragmentMap is keyed by step number, not by position. getItem adds entries to it, and a
        // fragment the fragment manager still holds under the step's tag is put back into it.
        Fragment stepFragment = fragmentMap.get(stepNumber);
        if (stepFragment != null) {
            mCurTransaction.show(stepFragment);
        } else {
            // The tag joins the container id and the position. For a container id of 7, position 1
            // gives "android:switcher:7:1", which lets a fragment the manager already holds be
            // found again.
            String name = makeFragmentName(container.getId(), getItemId(position));
            stepFragment = mFragmentManager.findFragmentByTag(name);
            if (stepFragment != null) {
                fragmentMap.put(stepNumber, stepFragment);
                mCurTransaction.show(stepFragment);
            } else {
                stepFragment = getItem(position);
                mCurTransaction.add(container.getId(), stepFragment, name);
            }
        }

        // A page that is not primary starts with its menu and hint turned off, until
        // setPrimaryItem selects it.
        if (stepFragment != mCurrentPrimaryItem) {
            stepFragment.setMenuVisibility(false);
            stepFragment.setUserVisibleHint(false);
        }
        return stepFragment;
    }

    @Override
    public int getCount() {
        return trendsSteps.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // The page is hidden rather than removed, so the fragment and its view stay alive and are
        // shown again by the next instantiateItem.
        mCurTransaction.hide((Fragment)object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Nothing happens when the same page is set again, so the hints are only toggled on a real
        // change.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved, and restoreState does nothing with what it receives.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            try {
                // The commit runs synchronously, so the fragment views exist before
                // isViewFromObject compares them, and it tolerates state loss after
                // onSaveInstanceState. An IllegalStateException is printed, and the pending
                // transaction is still dropped.
                mCurTransaction.commitNowAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches when the view is the fragment's root view.
        return ((Fragment)object).getView() == view;
    }

    private String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public Fragment getItem(int position) {
        // Always builds a new fragment and caches it under its step number; instantiateItem then
        // adds it to the container.
        Integer stepNumber = trendsSteps.get(position);
        TrendsStepFragment fragment = TrendsStepFragment.newInstance(stepNumber, deviceName);
        fragmentMap.put(stepNumber, fragment);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        TrendsStepFragment stepFragment = (TrendsStepFragment)object;
        int stepNumber = stepFragment.stepNumber;

        // A step no longer in the list returns POSITION_NONE, so the pager drops that page;
        // otherwise its index is returned, so step 3 gives 2.
        if ((trendsSteps.contains(stepNumber)) == false) {
          return POSITION_NONE;
        }
        else {
            return trendsSteps.indexOf(stepNumber);
        }
    }

    public long getItemId(int position) {
        // The id equals the position, so each position keeps a stable fragment tag.
        return position;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    private void removeFragment(int position) {
        fragmentMap.remove(position);
    }

    void clear() {
        // After clear, the next instantiateItem for each step reuses a fragment the fragment
        // manager still holds under the step's tag, or creates a new one through getItem.
        fragmentMap.clear();
        mCurrentPrimaryItem = null;
    }

    /**
     * The argument is a step number, not a position, because fragmentMap is keyed by step:
     * getFragment(1) returns the first page. The result is null until that step has been
     * instantiated.
     */
    public Fragment getFragment(int index) {
        return fragmentMap.get(index);
    }

    private void notifyChangeInPosition(int n) {
        baseId += getCount() + n;
    }

    public ArrayList<Integer> getTrendsSteps() {
        // Returns the live list itself, so changes to it alter getCount and the positions.
        return trendsSteps;
    }
}
