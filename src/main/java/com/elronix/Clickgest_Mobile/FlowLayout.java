/*
 * Lays children out in rows, left to right. onMeasure and onLayout both run place over the visible
 * children, so row breaks match between the two passes: the first sizes the group, the second
 * positions the children.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and starts a new row when the width runs out.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i=0;i<getChildCount();i++)
			if (getChildAt(i).getVisibility()!=GONE) measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		// An unspecified width means no limit, so with Integer.MAX_VALUE every child stays on the
		// first row.
		int width=MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int[] size=place(width, false);
		setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r-l, true);
	}

	//!Recorre els fills en files; retorna l'amplada i l'alçada ocupades
	private int[] place(int width, boolean layout) {
		int x=getPaddingLeft(), y=getPaddingTop(), rowheight=0, right=0;
		for (int i=0;i<getChildCount();i++) {
			View child=getChildAt(i);
			if (child.getVisibility()==GONE) continue;
			int w=child.getMeasuredWidth(), h=child.getMeasuredHeight();
			// The x > left padding test gives a child wider than the row a row of its own rather
			// than an empty row before it.
			if (x>getPaddingLeft() && x+w>width-getPaddingRight()) {
				x=getPaddingLeft();
				y+=rowheight;
				rowheight=0;
			}
			if (layout) child.layout(x, y, x+w, y+h);
			x+=w;
			rowheight=Math.max(rowheight, h);
			right=Math.max(right, x);
		}
		return new int[] {right+getPaddingRight(), y+rowheight+getPaddingBottom()};
	}
}
