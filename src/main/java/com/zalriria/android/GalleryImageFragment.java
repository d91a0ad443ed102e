package com.zalriria.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalriria.android.monsters.R;

/**
 * A pager page that shows one bitmap.
 */
public class GalleryImageFragment extends Fragment
{
  private final Bitmap mBitmap;

  public GalleryImageFragment( Bitmap aBitmap )
  {
    mBitmap = aBitmap;
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    View view = inflater.inflate( R.layout.gal_image_layout, container, false );
    ( ( ImageView )view.findViewById( R.id.image_view ) ).setImageBitmap( mBitmap );
    return view;
  }
}
