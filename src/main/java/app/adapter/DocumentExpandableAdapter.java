/*
 * Feeds an ExpandableListView from a list of group maps and a map of child lists, where each
 * group's "parentName" value is the key of its children in childrenMap. Group and child rows are
 * inflated once, then recycled through a shared ViewHolder, and each row gets a title from
 * "documentName" and an icon chosen by "documentFormat". Group rows also show a navigation
 * indicator whose drawable state follows expansion, and hide it for groups without children.
 * Failures while binding a row are swallowed, so the row is returned as far as it was filled.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentExpandableAdapter extends BaseExpandableListAdapter {

	private Activity activity;

	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> groups;
	private HashMap<String, ArrayList<HashMap<String, String>>> childrenMap;

	/**
	 * Index 0 of STATE_SETS is the collapsed state and index 1 the expanded state; getGroupView
	 * picks between them with isExpanded.
	 */
	private static final int[] EMPTY_STATE = new int[] {};
	private static final int[] STATE_EXPANDED = new int[] {
			android.R.attr.state_expanded };
	private static final int[][] STATE_SETS = new int[][] { EMPTY_STATE,
			STATE_EXPANDED };

	public DocumentExpandableAdapter(Activity activity,
			ArrayList<HashMap<String, String>> groups,
			HashMap<String, ArrayList<HashMap<String, String>>> childrenMap) {
		
		this.groups 		= groups;
		this.childrenMap 	= childrenMap;
		this.activity 		= activity;
		
		// With a null activity the inflater stays null.
		if(this.activity != null){
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * One holder type serves both row kinds: group rows fill only the parent fields and child rows
	 * only the child fields.
	 */
	public static class ViewHolder {
		// Parent
		private TextView parentTitle;
		private ImageView parentIcon;
		// Child
		private TextView childTitle;
		private ImageView childIcon;

	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		// The child is looked up before the try, so a missing group key or child index is not
		// caught by the catch below.
		HashMap<String, String> child = getChild(groupPosition, childPosition);

		try {

			if (view == null) {
				holder = new ViewHolder();

				view = inflater.inflate(R.layout.list_single_document_child,
						null);

				holder.childTitle = (TextView) view
						.findViewById(R.id.childTitle);
				holder.childIcon = (ImageView) view
						.findViewById(R.id.childIcon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Set each data
			holder.childTitle.setText(child.get("documentName"));
			// Set Icon
			String format  = child.get("documentFormat");
			int imageResId = 0;
			
			// Switching on a null format throws NullPointerException, which the catch below
			// absorbs. A format not listed leaves imageResId at 0, and setBackgroundResource(0)
			// removes the background.
			switch (format) {
				case "txt":
					imageResId = R.drawable.resources_txt;
					break;
				case "pdf":
					imageResId = R.drawable.resources_pdf;
					break;
				case "doc":
				case "docx":
				case "Google-Document":
					imageResId = R.drawable.resources_doc;
					break;
				case "xls":
				case "xlsx":
				case "Google-Spreadsheet":
					imageResId = R.drawable.resources_excel;
					break;
				case "ppt":
				case "pptx":
					imageResId = R.drawable.resources_ppt;
					break;
				case "jpg":
					imageResId = R.drawable.resources_jpg;
					break;
				case "png":
					imageResId = R.drawable.resources_png;
					break;
				case "mov":
					imageResId = R.drawable.resources_mov;
					break;
				case "mp4":
					imageResId = R.drawable.resources_video;
					break;

				case "Google-Forms":
				case "url":
					imageResId = R.drawable.resources_other;
					break;
			}

			holder.childIcon.setBackgroundResource(imageResId);

		} 
		catch (Exception e) {}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group's "parentName" must have a list in childrenMap, otherwise get returns null
		// and size() throws.
		return childrenMap.get(getGroup(groupPosition).get("parentName")).size(); 
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		HashMap<String, String> group = getGroup(groupPosition);

		try {
			if (view == null) {
				view = inflater.inflate(R.layout.list_single_document, null);
				holder = new ViewHolder();

				holder.parentTitle = (TextView) view
						.findViewById(R.id.parentTitle);
				holder.parentIcon = (ImageView) view
						.findViewById(R.id.parentIcon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Set navigation icon
			ImageView indicator = (ImageView) view
					.findViewById(R.id.iv_navigation);
			if (indicator != null) {
				// INVISIBLE rather than GONE keeps the indicator's space, so titles stay aligned
				// across groups.
				if (getChildrenCount(groupPosition) == 0) {

					indicator.setVisibility(View.INVISIBLE);
				} else {
					indicator.setVisibility(View.VISIBLE);
					// For example, an expanded group selects STATE_SETS[1], the expanded state, so
					// a state-list drawable shows its expanded image.
					int stateSetIndex = (isExpanded ? 1 : 0);
					Drawable drawable = indicator.getDrawable();
					drawable.setState(STATE_SETS[stateSetIndex]);
				}
			}

			// Set each data into item
			holder.parentTitle.setText(group.get("documentName"));
			// Set Icon; a known format overrides the folder icon
			String format = group.get("documentFormat");
			int imageResId = 0;
			
			// The "isFolder" entry must be present, since equals is called on it. A folder whose
			// format is not in the switch keeps the folder icon, while a non-folder with such a
			// format gets 0.
			if (group.get("isFolder").equals("Y")) {
				imageResId = R.drawable.icn_folder;
			}
			switch (format) {
				case "txt":
					imageResId = R.drawable.resources_txt;
					break;
				case "pdf":
					imageResId = R.drawable.resources_pdf;
					break;
				case "doc":
				case "docx":
				case "Google-Document":
					imageResId = R.drawable.resources_doc;
					break;
				case "xls":
				case "xlsx":
				case "Google-Spreadsheet":
					imageResId = R.drawable.resources_excel;
					break;
				case "ppt":
				case "pptx":
					imageResId = R.drawable.resources_ppt;
					break;
				case "jpg":
					imageResId = R.drawable.resources_jpg;
					break;
				case "png":
					imageResId = R.drawable.resources_png;
					break;
				case "mov":
					imageResId = R.drawable.resources_mov;
					break;
				case "mp4":
					imageResId = R.drawable.resources_video;
					break;

				case "Google-Forms":
				case "url":
					imageResId = R.drawable.resources_other;
    					break;

			}

			holder.parentIcon.setBackgroundResource(imageResId);

		} 
		catch (Exception e) {}

		return view;
	}
	
	@Override
	public HashMap<String, String> getChild(int groupPosition, int childPosition) {
		
		return childrenMap.get(getGroup(groupPosition).get("parentName")).get(childPosition);
	}

	@Override
	public HashMap<String, String> getGroup(int groupPosition) {
		
		return groups.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions only, so they change whenever the data is reordered; hasStableIds
		// returning false matches this.
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
