/*
 * Fills a menu list with features, showing each name upper-cased in the default locale and in one
 * fixed text color. getView reuses recycled rows. SimpleHolder keeps each row's TextView in the
 * view's tag, so lookup and coloring happen once per row view.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import java.util.List;
import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<Feature> {
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	private final LayoutInflater _layoutInflater;
	private final int _textColor;

	public MenuItemAdapter(Context context, int textColor) {
		super(context, 0);

		_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_textColor = textColor;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setData(List<Feature> items) {
		clear();

		if (items != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// ArrayAdapter.addAll exists from API 11, so older versions add items one at a
				// time.
				addAll(items);
			}

			else {
				for (Feature item : items) {
					add(item);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SimpleHolder holder;

		if (view == null) {
			view = _layoutInflater.inflate(R.layout.menu_simple_list_item, parent, false);
		}

		// A recycled row returns its stored holder, while a new row gets a holder that colors its
		// text once. The layout must contain android.R.id.text1.
		holder = SimpleHolder.get(view, _textColor);

		Feature item = getItem(position);
		holder.name.setText(item.getName().toUpperCase(DEFAULT_LOCALE));

		return view;
	}

	static class SimpleHolder {
		public TextView name;

		public static SimpleHolder get(View view, int textColor) {
			if (view.getTag() instanceof SimpleHolder) {
				return (SimpleHolder) view.getTag();
			}

			else {
				return new SimpleHolder(view, textColor);
			}
		}

		private SimpleHolder(View view, int textColor) {
			name = (TextView) view.findViewById(android.R.id.text1);
			name.setTextColor(textColor);
			view.setTag(this);
		}
	}
}
