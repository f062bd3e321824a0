/*
 * Pager adapter for the three dashboard step screens of one device, each a DashboardStepFragment
 * built from step 1, 2 or 3 and the device name. Fragments are kept in a map by step number and
 * are hidden and shown again instead of removed, so each is created at most once while the map
 * holds it. ViewPager calls the methods in a batch: startUpdate checks the container,
 * instantiateItem and destroyItem queue work on one lazily opened transaction, and finishUpdate
 * commits it. Page titles are picked once in the constructor from the sensor type and whether the
 * packet reports flux.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3;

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
import java.util.Collection;
import java.util.HashMap;

public class DashboardStepAdapter extends PagerAdapter {

    /**
     * Step numbers in page order; position 0 is step 1. Positions index this list, while steps key
     * fragmentMap.
     */
    private ArrayList<Integer> dashboardSteps = new ArrayList<>();

    private final FragmentManager mFragmentManager;

    /**
     * Open transaction of the current update batch, or null between batches; started by the first
     * instantiateItem or destroyItem call and cleared in finishUpdate.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * The fragment marked visible by setPrimaryItem; other fragments have their menu and
     * user-visible hint turned off.
     */
    private Fragment mCurrentPrimaryItem = null;

    private long baseId = 0;

    /**
     * Cache of created fragments keyed by step number, filled in getItem.
     */
    private HashMap<Integer, Fragment> fragmentMap = new HashMap<>();


    private String deviceName;


    private String[] tabTitles;

    public DashboardStepAdapter(FragmentManager fm, String deviceName, Context context, ITTPeripheral tappedPeripheral) {
        super();
        this.mFragmentManager = fm;
        this.deviceName = deviceName;
        LEPacket packet = tappedPeripheral.getPacket();
        ITTPeripheral.SensorType sensorType = tappedPeripheral.getSensorType();
        // Each branch builds three titles, one per step; only the second or third title changes
        // with flux support.
        if (sensorType == ITTPeripheral.SensorType.iAlert3) {
            if((((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux())) {
                tabTitles = new String[]{context.getString(R.string.ialert3_trends_title1),
                        context.getString(R.string.ialert3_trends_title2),
                        context.getString(R.string.ialert3_trends_title3)};
            } else {
                tabTitles = new String[]{context.getString(R.string.ialert3_trends_title1),
                        context.getString(R.string.ialert3_trends_title2_no_flux),
                        context.getString(R.string.ialert3_trends_title3)};
            }
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            if((((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux())){
                tabTitles = new String[]{context.getString(R.string.ialert3_OHS_trends_title1),
                        context.getString(R.string.ialert3_OHS_trends_title2),
                        context.getString(R.string.ialert3_OHS_trends_title3)};
            } else {
                tabTitles = new String[]{context.getString(R.string.ialert3_OHS_trends_title1),
                        context.getString(R.string.ialert3_OHS_trends_title2),
                        context.getString(R.string.ialert3_OHS_trends_title3_no_flux)};
            }
        }


        dashboardSteps.add(1);
        dashboardSteps.add(2);
        dashboardSteps.add(3);

    }

      /**
       * Fragments are added into the container by its id, so a container without one cannot be
       * used.
       */
      @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment;
        Integer stepNumber = dashboardSteps.get(position); // get step
        fragment = fragmentMap.get(stepNumber); // try to get the fragment
        // A cached fragment was hidden by destroyItem, so showing it restores the page with its
        // state.
        if (fragment != null) { // if it is not null, we just show it
            mCurTransaction.show(fragment);
        } else { // else we get a new one using getItem()
            // getItem also stores the new fragment in fragmentMap, so the next request for this
            // step takes the show branch.
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment);
        }
        // New or reshown pages start non-visible; setPrimaryItem switches the flags for the page
        // actually on screen.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return dashboardSteps.size();
    }

     @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Hiding keeps the fragment attached to the manager and in the map, so its view and state
        // survive being paged off.
        mCurTransaction.hide((Fragment) object);
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Flags change only when the primary page changes: the old one is turned off before the
        // new one is turned on.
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
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs the queued add, show and hide operations at once, even if state was already
            // saved; nulling the field makes the next batch open a fresh transaction.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is the fragment's root view, as added into the container.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, and restoreState ignores what it gets.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    private String makeFragmentName(int viewId, long id) {
        // With viewId 5 and id 2 this returns "android:switcher:5:2".
        return "android:switcher:" + viewId + ":" + id;
    }

    public Fragment getItem(int position) {
        Integer stepNumber = dashboardSteps.get(position);
        DashboardStepFragment fragment = DashboardStepFragment.newInstance(stepNumber, this.deviceName);
        fragmentMap.put(stepNumber, fragment);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Maps a fragment back to its page by step: step 3 gives position 2, and a step no longer
        // listed gives POSITION_NONE so the pager drops that page.
        int objInt = ((DashboardStepFragment)object).stepNumber;
        if (dashboardSteps.contains(objInt)) {
            // The fragment is still in the adapter
            return dashboardSteps.indexOf(objInt);
        } else {
            // The fragment has been removed from the adapter
            return POSITION_NONE;
        }
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the titles chosen in the constructor; position 0 is the first of the three.
        return tabTitles[position];
    }

    private void removeFragment(int position) {
        fragmentMap.remove(position);
    }

    /**
     * Only the adapter's references are dropped; fragments already in the FragmentManager stay
     * there.
     */
    public void clear() {
        fragmentMap.clear();
        mCurrentPrimaryItem = null;
    }

    public Collection<Fragment> getFragments() {
        // A live view of the map's values, so later additions or clear() show through.
        return fragmentMap.values();
    }

    private void notifyChangeInPosition(int n) {
        // Grows baseId by the page count plus n; with three steps and n = 1 it rises by 4.
        baseId += getCount() + n;
    }
    public ArrayList<Integer> getDashboardSteps() {
        // Returns the list itself, so changes to it change getCount and every position.
        return dashboardSteps;
    }

    public long getItemId(int position) {
        // Ids equal positions, 0 to 2 for the three steps.
        return position;
    }

}
