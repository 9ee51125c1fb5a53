package com.pelbevan.periodparking;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralsarel.base.OnMenuOpenClickListener;
import com.ralsarel.views.slidingmenu.SlidingMenu;
import com.ralsarel.views.slidingmenu.app.SlidingFragmentActivity;

/**
 * Hosts the sliding menu behind and the map content in front; the menu fragment triggers loading
 * of the content fragment through openContent.
 */
public class AppMainActivity extends SlidingFragmentActivity implements OnMenuOpenClickListener{
    private LeftFragment menuFragment;
    private CarparkMaperFragment rightHomeFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 设置左侧滑动菜单
        setBehindContentView(R.layout.frame_menu);
        // A recreated activity gets its menu fragment back from the fragment manager; it is reused,
        // not added a second time.
        menuFragment = savedInstanceState == null ? new LeftFragment()
                : (LeftFragment) getSupportFragmentManager().findFragmentById(R.id.menu);
        rightHomeFragment = new CarparkMaperFragment();
        // Set the listener before the menu fragment is added (or its view is restored), because its
        // view creation calls openContent right away and does nothing while the listener is null.
        menuFragment.setOnMenuItemClickListener(this);
        // 添加菜单Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (savedInstanceState == null) {
            transaction.add(R.id.menu, menuFragment).show(menuFragment).commit();
        }
        // The behind view from setBehindContentView must exist before the sliding menu is
        // configured.
        initSlidingMenu();
    }
    
    private void initSlidingMenu() {
        SlidingMenu sm = getSlidingMenu();
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
    }
    
	@Override
	public void openContent() {
		// Replace rather than add, so repeated calls keep only one content fragment under the tag
		// "family".
		FragmentTransaction trx = getSupportFragmentManager()
				.beginTransaction();
		trx.replace(R.id.content, rightHomeFragment == null ? new CarparkMaperFragment() : rightHomeFragment,
				"family").commit();
	}
}
