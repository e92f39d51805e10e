/*
 * Builds the rows of an expandable "more" menu. Groups come from a list of NodeData, and each
 * group's children are looked up in a map keyed by that group's title. Group rows show the title
 * and an expand indicator whose drawable state follows the expanded flag; the profile group's
 * header is hidden. Profile children show a photo, a name and a switch button that opens the
 * profile chooser. Other children show an icon, a title and an optional count badge, and facility
 * entries are hidden unless the facilities feature is on. Both row kinds are recycled through one
 * holder class kept in the view tag, and the two feature flags are fields changed while binding
 * children and never reset.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ChooseLoginProfileActivityNew;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import app.tree.NodeData;

import java.util.HashMap;
import java.util.List;

public class MoreMenuAdapter extends BaseExpandableListAdapter {
	private Activity activity;
	private LayoutInflater inflater = null;
	private List<NodeData> groups;
	/**
	 * Keys must match each group's getTitle() exactly, because getChild and getChildrenCount look
	 * the list up by title; a group whose title has no entry yields a null list and those calls
	 * throw.
	 */
	private HashMap<String, List<NodeData>> childrenByGroup;
	private AccountSettingManager settings;
    /**
     * Starts false and is only ever set to true, in getChildView, once the ad view map reports
     * FACILITIES as enabled; after that it stays true for every later row.
     */
    private boolean facilitiesEnabled = false;
    /**
     * Starts true and is only ever set to false, in getChildView, so one disabled check hides
     * count badges for every later row too.
     */
    private boolean announcementsEnabled = true;

	/**
	 * Indexed by the group's expanded flag: slot 0 has no states (collapsed) and slot 1 carries
	 * state_expanded. getGroupView applies one of them to the indicator drawable.
	 */
	private static final int[] emptyState = new int[]{};
	private static final int[] expandedState = new int[]{android.R.attr.state_expanded};
	private static final int[][] stateSets = new int[][]{emptyState, expandedState};

	public MoreMenuAdapter(Activity activity, List<NodeData> groups, HashMap<String, List<NodeData>> childrenByGroup) {
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
		this.activity = activity;
		// The inflater comes from the activity, so inflated rows use the activity's theme.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions rather than values tied to the data, so they are not reported as
		// stable.
		return false;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is only the position within its group, so the same id occurs in every
		// group.
		return childPosition;
	}

	@Override
	public NodeData getChild(int groupPosition, int childPosition) {
		// Resolves the group by position, then that group's child list by its title, then the
		// child by index.
		return childrenByGroup.get(getGroup(groupPosition).getTitle()).get(childPosition);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// This lookup sits outside the try block, so a missing map entry or a bad index escapes
		// getChildView instead of being swallowed.
		final NodeData child = getChild(groupPosition, childPosition);
		try {
			MenuViewHolder holder = null;
			// A new row is inflated and its views are cached in a holder only when there is no
			// recycled view; otherwise the cached holder is reused.
			if (convertView == null) {
				holder = new MenuViewHolder();

				convertView = inflater.inflate(R.layout.list_single_item_more_menu_child, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.childIcon);
				holder.title = (TextView) convertView.findViewById(R.id.childTitle);
				holder.profileTitle = (TextView) convertView.findViewById(R.id.child_profile_title);
				holder.countLayout = (LinearLayout) convertView.findViewById(R.id.childCount);
				holder.count = (TextView) convertView.findViewById(R.id.tvChildCount);
				holder.profilePhoto = (CircleImageView) convertView.findViewById(R.id.child_profile_photo);
                holder.switchProfile = (ImageView) convertView.findViewById(R.id.img_switch);
                holder.childLayout = (LinearLayout) convertView.findViewById(R.id.ll_child);

				convertView.setTag(holder);
			} else {
				holder = (MenuViewHolder) convertView.getTag();
			}

			// The profile group is recognised by comparing its title with a localized string
			// resource, so group titles must come from the same resources.
			if (getGroup(groupPosition).getTitle().equals(activity.getString(R.string.txt_my_profile))) {
			    // A bitmap icon on the node is shown as the round photo. Without one, a
			    // placeholder drawable is chosen by expansion state, subtitle and description
			    // code.
			    if(child.getIcon() != null) {
                    holder.profilePhoto.setImageBitmap(child.getIcon());
                    holder.profilePhoto.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.GONE);
                }
                else {
                    if (!child.isExpanded()) {
                        if (!(child.getSubtitle().equalsIgnoreCase("SECGUARDHS")) && !(child.getSubtitle().equalsIgnoreCase("SECGUARD"))) {

                            if (child.getDescription().equalsIgnoreCase("M")) {
                                holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                            } else if (child.getDescription().equalsIgnoreCase("F")) {
                                holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                            } else {
                                holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                            }
                        } else {
                            holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                        }

                    } else {
                        if (child.getDescription().equalsIgnoreCase("M")) {
                            holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                        } else if (child.getDescription().equalsIgnoreCase("F")) {
                            holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                        } else {
                            holder.profilePhoto.setImageResource(R.drawable.icn_user_gray );
                        }
                    }
                    holder.profilePhoto.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.GONE);
                }

				// The node's tag must be a number in text form. A value above 1 shows the
				// switch-profile button, for example "2" shows it and "1" hides it; a non-numeric
				// tag throws, and the outer catch stops the rest of the binding.
				if(Integer.parseInt(child.getTag()) > 1) {
					holder.switchProfile.setVisibility(View.VISIBLE);
				} else {
					holder.switchProfile.setVisibility(View.GONE);
				}

                // Profile rows use the separate profileTitle view and hide the ordinary title.
                holder.profileTitle.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.GONE);
				holder.profileTitle.setText(child.getTitle());
            }
			else {
                // A settings manager and a snapshot of the account settings are created again on
                // every bind of a non-profile child.
                settings = new AccountSettingManager(activity.getApplicationContext());
                HashMap<String, String> accountSettings = settings.getSettingsSnapshot();

                // When the ad view map is not empty, it is expected to hold a FACILITIES entry; a
                // missing entry throws and ends the bind through the outer catch.
                if(!CommonUtilities.adViewMap.isEmpty()) {
                    if(CommonUtilities.adViewMap.get("FACILITIES").isEnabled()) {
                        facilitiesEnabled = true;
                    }
                }

                if(accountSettings.get("smartlock_availability") != null && !accountSettings.get("smartlock_availability").isEmpty() && !accountSettings.get("smartlock_availability").equalsIgnoreCase("null")) {
                    if(accountSettings.get("smartlock_availability").equalsIgnoreCase("Y")) {
                        // no action for this flag
                    }
                }

				if(accountSettings.get("blelift_availability") != null && !accountSettings.get("blelift_availability").isEmpty() && !accountSettings.get("blelift_availability").equalsIgnoreCase("null")) {
                    if(accountSettings.get("blelift_availability").equalsIgnoreCase("Y")) {
                        // no action for this flag
                    }
				}

				if(accountSettings.get("ble2_availability") != null && !accountSettings.get("ble2_availability").isEmpty() && !accountSettings.get("ble2_availability").equalsIgnoreCase("null")) {
                    if(accountSettings.get("ble2_availability").equalsIgnoreCase("Y")) {
                        // no action for this flag
                    }
				}

                // Announcements are turned off when the ANNOUNCEMENTS view is disabled, or when
                // the policy map is non-empty and NEIGHBOUR_ANNOUNCEMENTS is not allowed. Both
                // outer branches reach the same policy check.
                if(!CommonUtilities.adViewMap.isEmpty()) {
                    if (!CommonUtilities.adViewMap.get("ANNOUNCEMENTS").isEnabled()) {
                        announcementsEnabled = false;
                    } else {
                        if(!CommonUtilities.adPolicyMap.isEmpty()) {
                            if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAllowed()) {
                                announcementsEnabled = false;
                            }
                        }
                    }
                } else {
                    if(!CommonUtilities.adPolicyMap.isEmpty()) {
                        if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_ANNOUNCEMENTS").isAllowed()) {
                            announcementsEnabled = false;
                        }
                    }
                }

                // Facility entries are matched case-insensitively against three string resources.
                // When facilities are off, the row is collapsed rather than removed, so it still
                // counts as a child.
                if(!facilitiesEnabled && (child.getTitle().equalsIgnoreCase(activity.getString(R.string.txt_facility_booking)) || child.getTitle().equalsIgnoreCase(activity.getString(R.string.txt_facilities)) || child.getTitle().equalsIgnoreCase(activity.getString(R.string.txt_manage_facility_booking)))) {
					holder.childLayout.setVisibility(View.GONE);
				}
                else {
					holder.childLayout.setVisibility(View.VISIBLE);
					// The node's depth value is used directly as a drawable resource id for the
					// icon background.
					holder.icon.setBackgroundResource(child.getDepth());
					// Profile-only views are hidden again here because the recycled convertView
					// may last have shown a profile row.
					holder.profilePhoto.setVisibility(View.GONE);
					holder.icon.setVisibility(View.VISIBLE);
					holder.switchProfile.setVisibility(View.GONE);
					holder.profileTitle.setVisibility(View.GONE);
					holder.title.setVisibility(View.VISIBLE);

					holder.title.setText(child.getTitle());
                }
            }

			// The node's index holds the badge count. For example, 150 shows "99+" with 10sp text
			// and 1dp/2dp padding, 25 shows "25" with 2dp side padding, and 5 keeps the layout's
			// own padding.
			int intCount = child.getIndex();

			String strCount = String.valueOf(intCount);
			if (intCount > 0) {
				if (intCount > 99) {
					holder.count.setPadding(dpToPx(1), dpToPx(2), dpToPx(1), dpToPx(2));
					holder.count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
					strCount = "99+";
				} else if (intCount > 9) {
					holder.count.setPadding(dpToPx(2), 0, dpToPx(2), 0);
				}

				// A positive count is still hidden when announcements are disabled.
				if(announcementsEnabled) {
                    holder.count.setText(strCount);
                    holder.countLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.countLayout.setVisibility(View.GONE);
                }
			} else {
				holder.countLayout.setVisibility(View.GONE);
			}

			// The listener is attached on every child bind, but the button is visible only on
			// profile rows with a tag above 1. It opens the profile chooser and marks the caller
			// as "More".
			holder.switchProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ChooseLoginProfileActivityNew.class);
                    intent.putExtra("FRAGMENT_FROM", "More");
                    activity.startActivity(intent);
                }
            });

		} catch (Exception e) {

		}

		// The view is returned even when binding stopped part way, so it may show values from a
		// previous row.
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the same title lookup as getChild, so a missing map entry throws here too.
		return this.childrenByGroup.get(this.getGroup(groupPosition).getTitle()).size();
	}

	@Override
	public NodeData getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final NodeData node = getGroup(groupPosition);
		try {
			MenuViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_single_item_more_menu_parent, null);
				holder = new MenuViewHolder();
				holder.parentTitle = (TextView) convertView.findViewById(R.id.parentTitle);
				holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.ll_parent_menu);
				convertView.setTag(holder);

			} else {
				holder = (MenuViewHolder) convertView.getTag();
			}
			// The indicator is looked up on every bind rather than cached in the holder; the null
			// check allows layouts without it.
			final View indicator = convertView.findViewById(R.id.iv_navigation);
			if (indicator != null) {
				ImageView indicator2 = (ImageView) indicator;
				// INVISIBLE rather than GONE keeps the indicator's space, so titles line up
				// whether or not a group has children.
				if (getChildrenCount(groupPosition) == 0) {
					indicator2.setVisibility(View.INVISIBLE);
				} else {
					indicator2.setVisibility(View.VISIBLE);
					int stateSetIndex = (isExpanded ? 1 : 0);
					Drawable drawable = indicator2.getDrawable();
					// Setting the state lets a state-list drawable switch its image. For example,
					// isExpanded true gives index 1, which applies state_expanded.
					drawable.setState(stateSets[stateSetIndex]);
				}
			}

			// Every group except the profile group shows its title; the profile group collapses
			// its header layout, so its children appear without a header.
			if (!node.getTitle().equalsIgnoreCase(activity.getString(R.string.txt_my_profile))) {
                if (!node.getTitle().equalsIgnoreCase(activity.getString(R.string.txt_imerchants))) {
                    holder.parentTitle.setText(node.getTitle());
                } else {
                    holder.parentTitle.setText(node.getTitle());
                }
				holder.parentLayout.setVisibility(View.VISIBLE);
			}
            else {
				holder.parentLayout.setVisibility(View.GONE);
            }
		} catch (Exception e) {

		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns the child's group index value rather than its position in the list.
	 */
	public int getChildOrder(int groupPosition, int childPosition) {
		int ord = getChild(groupPosition, childPosition).getGroupIndex();
		return ord;
	}

	/**
	 * One holder type serves both row layouts. Child rows fill the child fields and group rows
	 * fill only parentTitle and parentLayout.
	 */
	public static class MenuViewHolder {
		private TextView title, profileTitle, count, parentTitle;
		private LinearLayout countLayout, childLayout, parentLayout;
		private ImageView icon, switchProfile;
		private CircleImageView profilePhoto;
	}
	
	/**
	 * Scales by display density and truncates. For example, 2dp at density 2.75 gives 5.5, which
	 * becomes 5px.
	 */
	public int dpToPx(int dp) {
		float density = activity.getResources().getDisplayMetrics().density;
		return (int) (dp * density);
	}
}
