// Stand-in for an ad banner (ads are an outside service, not rebuilt here): a blank strip of
// banner height that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

	public AdView(Context context, String adUnitId) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * context.getResources().getDisplayMetrics().density)));
	}
}
