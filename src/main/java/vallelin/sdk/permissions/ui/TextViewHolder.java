package vallelin.sdk.permissions.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import vallelin.sdk.R;

/**
 * Pager page holder that just shows a permission's title and explanation text.
 */
class TextViewHolder extends RequestPagerAdapter.ViewHolder {
    /**
     * Both views are looked up once in the constructor, and onBind only sets their text.
     */
    final TextView mTitle;
    final TextView mExplanation;

    public TextViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.xapp_permission_text_only_page__,
                                                        parent, false));

        mTitle = (TextView)itemView().findViewById(R.id.txtTitle);
        mExplanation = (TextView)itemView().findViewById(R.id.txtExplanation);

        // Styling runs once per holder, after both views are found, because styleView writes to
        // mTitle and mExplanation.
        styleView();
    }

    /**
     * Returns 0 if the context theme doesn't define alertDialogTheme, because resourceId is then
     * left unset.
     */
    private static int resolveTheme(Context context) {
        TypedValue resolvedTheme = new TypedValue();

        // resolve the theme
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, resolvedTheme, true);

        return resolvedTheme.resourceId;
    }

    /**
     * The color is applied only when the dialog theme defines one, so otherwise the layout's own
     * color is kept.
     */
    private void styleMessage(int index, TypedArray values) {
        //set the text color if there is one
        ColorStateList colorList = values.getColorStateList(index);
        if(colorList != null) {
            mExplanation.setTextColor(colorList);
        }
    }

    private void styleTitle(int index, TypedArray values, Resources.Theme theme) {
        // -1 marks "no title style"; any id of zero or more is taken as a style to read.
        int titleStyleResource = values.getResourceId(index, -1);
        if(titleStyleResource >= 0) {
            //get the values defined by the dialog theme
            TypedArray textValues = theme.obtainStyledAttributes(titleStyleResource, new int[] {
                    android.R.attr.textAppearance,
                    android.R.attr.maxLines
            });

            //get the text values we have set and the maxlines
            int textAppearanceResId = textValues.getResourceId(0, -1);
            // If the title style doesn't set maxLines, the title is capped at one line.
            int maxLines = textValues.getInt(1, 1);
            // The text appearance is applied before setMaxLines, so the explicit line limit is set
            // last.
            if(textAppearanceResId >= 0) {
                //if its part of the text then on 23 api we can just set the text appearance
                //otherwise we have to use the overload with context
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The single-argument overload exists only from API 23, and older devices need
                    // the Context overload.
                    mTitle.setTextAppearance(textAppearanceResId);
                }
                else {
                    //noinspection deprecation
                    mTitle.setTextAppearance(mTitle.getContext(), textAppearanceResId);
                }
            }

            //set our max lines
            mTitle.setMaxLines(maxLines);

            // The TypedArray is recycled only inside this branch, because it is only obtained
            // here.
            textValues.recycle();
        }
    }

    private void styleView() {
        // Styles come from the dialog theme, so the page looks like the app's alert dialogs.
        Context context = itemView().getContext();

        // resolve the theme
        int resolvedTheme = resolveTheme(context);
        Resources.Theme theme = context.getTheme();

        //get the text_view values
        TypedArray values = theme.obtainStyledAttributes(resolvedTheme, new int[]{
                android.R.attr.textColorPrimary,
                android.R.attr.windowTitleStyle
        });

        // The indexes match the order of the attribute array above: 0 is textColorPrimary and 1 is
        // windowTitleStyle.
        styleMessage(0, values);
        styleTitle(1, values, theme);

        // Recycled after both helpers finish, since each of them reads from the same array.
        values.recycle();
    }

    @Override
    public void onBind(final Permission permission) {
        mTitle.setText(permission.getName());
        // With an empty or null rationale, the raw permission string is shown as the explanation
        // instead.
        mExplanation.setText( TextUtils.isEmpty(permission.rationale()) ? permission.permission() : permission.rationale());
    }
}
