package com.zalriria.android.monsters.gallery;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zalriria.android.screens.GalleryScreen;

/**
 * An endless pager adapter over a wrapped one: virtual position p shows the wrapped page
 * p % realCount, so the pager can be moved left or right for ever. The real position of the page
 * on screen is reported to GalleryScreen before new pages are built, and PhotoFragment takes the
 * photo shown from it.
 */
public class InfinitePagerAdapter extends PagerAdapter
{
   private final PagerAdapter mAdapter;

   public InfinitePagerAdapter(PagerAdapter adapter)
   {
      mAdapter = adapter;
   }

   public int getRealCount()
   {
      return mAdapter.getCount();
   }

   @Override
   public int getCount()
   {
      // Without pages there is nothing to repeat.
      return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position)
   {
      return mAdapter.instantiateItem(container, position % getRealCount());
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object)
   {
      mAdapter.destroyItem(container, position % getRealCount(), object);
   }

   @Override
   public void setPrimaryItem(ViewGroup container, int position, Object object)
   {
      GalleryScreen.setCurrPos(position % getRealCount());
      mAdapter.setPrimaryItem(container, position % getRealCount(), object);
   }

   @Override
   public void startUpdate(ViewGroup container)
   {
      mAdapter.startUpdate(container);
   }

   @Override
   public void finishUpdate(ViewGroup container)
   {
      mAdapter.finishUpdate(container);
   }

   @Override
   public boolean isViewFromObject(View view, Object object)
   {
      return mAdapter.isViewFromObject(view, object);
   }

   @Override
   public Parcelable saveState()
   {
      return mAdapter.saveState();
   }

   @Override
   public void restoreState(Parcelable bundle, ClassLoader classLoader)
   {
      mAdapter.restoreState(bundle, classLoader);
   }
}
