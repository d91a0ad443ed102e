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
 * A pager page that shows one bitmap. The bitmap is kept in the arguments, so a page that the
 * system rebuilds through the no-argument constructor shows it again.
 */
public class GalleryImageFragment extends Fragment
{
  public GalleryImageFragment()
  {
  }

  public GalleryImageFragment( Bitmap aBitmap )
  {
    Bundle args = new Bundle();
    args.putParcelable( "bitmap", aBitmap );
    setArguments( args );
  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    View view = inflater.inflate( R.layout.gal_image_layout, container, false );
    ( ( ImageView )view.findViewById( R.id.image_view ) ).setImageBitmap( ( Bitmap )getArguments().getParcelable( "bitmap" ) );
    return view;
  }
}
