/*
 * Shows one facility's details, which arrive as string arguments, and lets the user call or email
 * the person in charge, open or download the facility document, browse up to five photos in a
 * wrap-around pager and open the booking screen. onCreate copies the session and arguments into
 * fields, and onCreateView then formats those fields into the views, wires the listeners and
 * clicks the gallery button twice. That double click preloads the photos and returns to the
 * details view, while isInitializing keeps its toasts quiet. Phone and storage permissions use
 * permissionPrefs to decide between asking again and sending the user to app settings. A download
 * is polled every second through a handler runnable, and onDestroyView removes that runnable.
 */
package app.visitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.adapter.ImagePagerAdapter;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.ApiHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FacilityBookingDetailsFragment extends Fragment {
    private Button bookButton;
    private Button viewButton;
    private Button downloadButton;
    private ImageButton navigateBackButton;
    /**
     * Kept as a string and parsed to an int only when the book button is tapped.
     */
    private String facilityId;
    private String facilityType;
    private String facilityName;
    private String description;
    private String openTime;
    private String closeTime;
    private String breakStart;
    private String breakEnd;
    private String closeDay;
    private String personInChargeName;
    private String email;
    private String contact;
    /**
     * Compared against "Y" and "N". It decides whether the document, book and calendar controls
     * are offered.
     */
    private String enableBooking;
    private String allowToBook;
    private String deposit;
    private String advanceBookingDays;
    private String autoApproval;
    private String maintenance;
    private String maintenanceStart;
    private String maintenanceEnd;
    private String iconUrl;
    private String photo1;
    private String photo2;
    private String photo3;
    private String photo4;
    private String photo5;
    /**
     * "FILE" shows the download button and "LINK" shows the view button. A blank value or the text
     * "null" shows neither.
     */
    private String documentType;
    /**
     * Serves as the URL for the view button, as the download URI, and as the file name and title
     * of the downloaded file.
     */
    private String document;
    private String remark;
    private ProgressBar photoProgress1;
    private ProgressBar photoProgress2;
    private ProgressBar photoProgress3;
    private ProgressBar photoProgress4;
    private ProgressBar photoProgress5;
    private ProgressBar photoProgress6;
    private ProgressBar mainProgressBar;
    private ImageView mainPhoto;
    private ImageView photoImage1;
    private ImageView photoImage2;
    private ImageView photoImage3;
    private ImageView photoImage4;
    private ImageView photoImage5;
    private ImageView photoImage6;
    private ImageButton callButton;
    private ImageButton emailButton;
    private ImageButton galleryButton;
    private ImageButton calendarButton;
    private ScrollView bookingDetailsScroll;
    private ScrollView photoDetailsScroll;
    private TextView descriptionText;
    private TextView operationHoursText;
    private TextView breakHoursText;
    private TextView closedOnText;
    private TextView personInChargeText;
    private TextView maintenanceHoursText;
    private TextView maintenanceInProgressText;
    private TextView advanceBookingText;
    private TextView depositText;
    private TextView remarksText;
    private TextView hostNameText;
    private LinearLayout photoLayoutFirst;
    private LinearLayout progressLayoutFirst;
    private LinearLayout photoLayoutSecond;
    private LinearLayout progressLayoutSecond;
    private LinearLayout maintenanceHoursLayout;
    private TextView pageIndicator;
    /**
     * Last page the preview pager reported as selected, counting the padding page at index 0.
     */
    private int currentPage;
    /**
     * Toggled by the gallery button. When true, the photo scroll view is showing instead of the
     * details scroll view.
     */
    Boolean galleryVisible = false;
    /**
     * Bitmaps appended by loadPhoto, in slot order, for each photo slot that has a value. The
     * gallery button clears the list before reloading.
     */
    private ArrayList<Bitmap> photoBitmaps;
    private String logTag = "FacilityBookingDetailsFragment";
    /**
     * Copy of photoBitmaps padded at both ends for the wrap-around preview pager. It is rebuilt
     * every time the preview opens.
     */
    private ArrayList<Bitmap> dialogBitmaps;
    private SessionManager session;
    private ViewPager photoPager;
    /**
     * Preferences file "permissionStatus", keyed by permission name. A true value means this
     * fragment has already asked for that permission once.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Bound to the looper of the thread that constructs the fragment. The download poll posts to
     * it from a background thread, so the poll runs on that looper.
     */
    private Handler handler = new Handler();
    /**
     * Set once a download is enqueued and reposted every second until the download ends.
     * onDestroyView removes it.
     */
    private Runnable downloadCheckRunnable = null;

    public FacilityBookingDetailsFragment() {
        new MultipartParams();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        new ArrayList<>();
    }

    /**
     * Has three outcomes when storage is not yet granted: a rationale dialog, an app-settings
     * dialog when the permission was asked before and no rationale is offered, or a plain request
     * under code 102. When storage is already granted, the download starts at once. Results come
     * back through onRequestPermissionsResult for code 102 and through onActivityResult for code
     * 103.
     */
    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier denial without "don't ask again". In
            // that case the reason is explained before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets Maple Residences storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Uses the fragment's own requestPermissions so the result reaches this
                        // fragment's onRequestPermissionsResult under code 102.
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Storage</b>" +
                        "<br/>This lets Maple Residences storage and access information like photos on your phone and its SD card." +
                "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Code 103 brings control back to onActivityResult, which checks the
                        // permission again and starts the download if it is now granted.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                // First request: the flag is not set yet, so the system prompt is shown directly.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            // Runs after any of the three branches. A later denied attempt that shows no rationale
            // will therefore take the app-settings path.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // An empty contact paired with "storage" is the combination that selects the download
            // branch of performCallOrDownload.
            performCallOrDownload("", "storage");
            CommonUtilities.isMenuOpen = true;
        }
    }


    /**
     * Must run after bindViews, because every listener reads a view field that bindViews assigns.
     */
    public void bindClickListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pops the top entry of the activity's back stack. When this screen was reached
                // through such an entry, that returns to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // callPhone checks both phone permissions before dialing and asks for them when
                // they are missing.
                callPhone(contact);
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String noApp = getResources().getString(R.string.txt_no_email);
                // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in
                // one.
                String[] TO = {email};
                Intent in = new Intent(Intent.ACTION_SEND);
                // The "message/rfc822" type narrows the chooser to apps that handle email
                // messages. If no activity can take the intent, the catch shows the "no email"
                // toast.
                in.setType("message/rfc822");
                in.putExtra(Intent.EXTRA_EMAIL, TO);
                try {
                    startActivity(Intent.createChooser(in, getActivity().getResources().
                            getString(R.string.txt_action_no_app)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), noApp, Toast.LENGTH_SHORT).show();
                }
            }
        });
        calendarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both lists are emptied on every tap. Opening the gallery refills photoBitmaps
                // through loadPhoto, and the preview dialog rebuilds dialogBitmaps from it.
                photoBitmaps.clear();
                dialogBitmaps.clear();
                if (galleryVisible == false) {
                    // Only five photo fields exist, so the sixth slot and its spinner stay hidden.
                    photoImage6.setVisibility(View.INVISIBLE);
                    photoProgress6.setVisibility(View.INVISIBLE);
                    // A slot counts as present when its value is neither the text "null" nor
                    // blank. If any of the five is present, spinners are shown in place of the
                    // photo rows while the photos load.
                    if ((!photo1.equals("null") && !photo1.trim().equals("") && photo1 != null)
                            || ((!photo2.equals("null") && !photo2.trim().equals("") && photo2 != null)
                            || ((!photo3.equals("null") && !photo3.trim().equals("") && photo3 != null)
                            || ((!photo4.equals("null") && !photo4.trim().equals("") && photo4 != null)
                            || ((!photo5.equals("null") && !photo5.trim().equals("") && photo5 != null)))))) {
                        progressLayoutFirst.setVisibility(View.VISIBLE);
                        progressLayoutSecond.setVisibility(View.VISIBLE);
                        photoLayoutFirst.setVisibility(View.GONE);
                        photoLayoutSecond.setVisibility(View.GONE);
                        // The second argument is the slot index (0 to 4). A tap on that slot's
                        // photo passes it on as the start position of the preview pager.
                        loadPhoto(photo1, photoProgress1, photoImage1, 0);
                        loadPhoto(photo2, photoProgress2, photoImage2, 1);
                        loadPhoto(photo3, photoProgress3, photoImage3, 2);
                        loadPhoto(photo4, photoProgress4, photoImage4, 3);
                        loadPhoto(photo5, photoProgress5, photoImage5, 4);
                        // After a fixed one-second delay the spinner rows are swapped for the
                        // photo rows. The delay does not wait for the loads to finish.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressLayoutFirst.setVisibility(View.GONE);
                                progressLayoutSecond.setVisibility(View.GONE);
                                photoLayoutFirst.setVisibility(View.VISIBLE);
                                photoLayoutSecond.setVisibility(View.VISIBLE);
                            }
                        }, 1000);

                    } else {
                        // With no photo in any slot, every row is hidden and only the "no photo"
                        // toast appears.
                        progressLayoutFirst.setVisibility(View.GONE);
                        progressLayoutSecond.setVisibility(View.GONE);
                        photoLayoutFirst.setVisibility(View.GONE);
                        photoLayoutSecond.setVisibility(View.GONE);
                        // isInitializing is true during the two programmatic clicks in
                        // onCreateView, so these toasts only appear for taps by the user.
                        if (isInitializing == false) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_photo_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                    photoDetailsScroll.setVisibility(View.VISIBLE);
                    bookingDetailsScroll.setVisibility(View.GONE);
                    // The next tap takes the else branch and returns to the details view.
                    galleryVisible = true;
                    if (isInitializing == false) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_tap_again_to_back), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    galleryVisible = false;
                    photoDetailsScroll.setVisibility(View.GONE);
                    bookingDetailsScroll.setVisibility(View.VISIBLE);
                }
            }
        });
        // Shows the main photo full screen in a translucent, title-less dialog. It assumes the
        // image view holds a BitmapDrawable; another drawable type would throw a
        // ClassCastException at the cast.
        mainPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BitmapDrawable drawable = (BitmapDrawable) mainPhoto.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog closes on the back key, on a touch outside its content, or through
                // its close button.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_image_preview);
                Button btnClose = dialog.findViewById(R.id.btnIvClose);
                ImageView ivPreview = dialog.findViewById(R.id.iv_preview_image);
                ivPreview.setImageBitmap(bitmap);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Opens the document string as a browsable URI through ACTION_VIEW. bindViews shows this
        // button only when documentType is "LINK".
        viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(document));
                startActivity(intent);
            }
        });
        // Opens the booking screen with the facility's name, id, type, closing day, advance days
        // and auto-approval flag. facilityId must be numeric, or Integer.parseInt throws a
        // NumberFormatException.
        bookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment fragment = new FacilityBookingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("fragment_from", logTag);
                args.putString("name", facilityName);
                args.putInt("id", Integer.parseInt(facilityId));
                args.putString("type", facilityType);
                args.putString("closeday", closeDay);
                args.putString("advancbookingday", advanceBookingDays);
                args.putString("autoapproval", autoApproval);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // This fragment is hidden rather than replaced, so its views and state stay in
                // place. Popping the back-stack entry tagged with logTag shows it again.
                fragmentTransaction.hide(FacilityBookingDetailsFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(logTag);
                fragmentTransaction.commit();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The download only starts once storage permission is confirmed, either here or in
                // the permission and settings callbacks.
                requestStoragePermission();
            }
        });
    }

    /**
     * Index the preview pager jumps to once it settles on a padding page.
     */
    private int wrapTargetPage;
    /**
     * Stays true until onCreateView finishes its two programmatic gallery clicks, which keeps
     * those clicks from showing toasts.
     */
    Boolean isInitializing = true;
    /**
     * Set by onPageScrolled when the pager sits on a padding page. It is read when scrolling goes
     * idle.
     */
    Boolean shouldWrapPage = false;

    /*
    * Preview Photo Pager
    * */
    private void showImagePreviewDialog(int position) {
        // Expects at least one bitmap in photoBitmaps, since get(0) throws on an empty list. The
        // photo click listeners are only set after loadPhoto has added a bitmap. The position is
        // the slot index, shifted by one to account for the leading padding page.
        final int pos;
        dialogBitmaps.clear();
        int i;
        for (i = 0; i < photoBitmaps.size(); i++) {
            dialogBitmaps.add(photoBitmaps.get(i));
        }

        // Both ends are captured before the list is padded, because the inserts shift the indices.
        final Bitmap firstBitmap = dialogBitmaps.get(0);
        final Bitmap lastBitmap = dialogBitmaps.get(dialogBitmaps.size() - 1);

        // Pad both ends with the opposite end's photo so the pager can wrap around
        if (dialogBitmaps.size() == 1) {
            pos = 0;
        } else {
            // Worked example: photos A, B and C become [C, A, B, C, A]. Tapping slot 0 gives pos
            // 1, which shows A. Pages 0 and 4 are copies that exist only so the swipe can continue
            // past either end.
            dialogBitmaps.add(0, lastBitmap);
            dialogBitmaps.add(firstBitmap);
            pos = position + 1;
        }

        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // This layout supplies the pager, the page indicator and the close button looked up below.
        dialog.setContentView(R.layout.dialog_image_preview_2);
        final Button btnClose = dialog.findViewById(R.id.btnIvClose);
        pageIndicator = dialog.findViewById(R.id.tvIndicator);
        photoPager = dialog.findViewById(R.id.pager);
        photoPager.setAdapter(new ImagePagerAdapter(getContext(), dialogBitmaps, dialog));
        // smoothScroll is false, so the dialog opens directly on the tapped photo with no scroll
        // animation.
        photoPager.setCurrentItem(pos, false);
        final String finalIndicator;
        final int totalIndicatorPage;
        // A single photo has no padding pages, so the indicator reads "1 / 1".
        if (photoPager.getAdapter().getCount() == 1) {
            int totalPage = photoPager.getAdapter().getCount();
            String finalTotalPage = " / " + Integer.toString(totalPage);
            totalIndicatorPage = totalPage;
            finalIndicator = finalTotalPage;
            pageIndicator.setText(Integer.toString(totalPage) + finalTotalPage);
        } else {
            // The two padding pages are excluded from the total. Five pages give " / 3", and
            // opening at pos 1 shows "1 / 3".
            int totalPage = photoPager.getAdapter().getCount() - 2;
            String finalTotalPage = " / " + Integer.toString(totalPage);
            totalIndicatorPage = totalPage;
            finalIndicator = finalTotalPage;
            pageIndicator.setText(Integer.toString(pos) + finalTotalPage);
        }

        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Reaching the last page (the copy of the first photo) schedules a jump to page 1.
                // Reaching page 0 (the copy of the last photo) schedules a jump to count minus 2.
                // With 5 pages those are page 1 and page 3.
                if (position == photoPager.getAdapter().getCount() - 1) {
                    shouldWrapPage = true;
                    wrapTargetPage = 1;// start
                } else if (position == 0) {
                    shouldWrapPage = true;
                    wrapTargetPage = photoPager.getAdapter().getCount() - 2; // end
                } else {
                    shouldWrapPage = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Because of the leading padding page, a real page index equals its photo number.
                // Each padding page shows the number of the photo it copies: the last page shows
                // 1, and page 0 shows the total.
                currentPage = position;
                final int pageCount = photoPager.getAdapter().getCount() - 1;
                if (currentPage == pageCount) {
                    pageIndicator.setText(Integer.toString(1) + finalIndicator);
                } else if (currentPage == 0) {
                    pageIndicator.setText(Integer.toString(totalIndicatorPage) + finalIndicator);
                } else {
                    pageIndicator.setText(Integer.toString(currentPage) + finalIndicator);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                handlePageScrollStateChanged(state);
            }

            private void handlePageScrollStateChanged(int state) {
                // The jump waits for SCROLL_STATE_IDLE and uses no animation. The target page
                // shows the same bitmap as the padding page, so the swipe appears to wrap around.
                if (state == ViewPager.SCROLL_STATE_IDLE ) {
                    if (shouldWrapPage) {
                        photoPager.setCurrentItem(wrapTargetPage, false);
                    }
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(downloadCheckRunnable);
        dialogBitmaps.clear();
        photoBitmaps.clear();
    }

    /**
     * Besides looking up the views, this method formats the argument fields that onCreate stored
     * into them, so it must run after onCreate. It shows a loading dialog and hides it one second
     * later.
     */
    private void bindViews(View view) {
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        mainPhoto = view.findViewById(R.id.img_photo);
        photoImage1 = view.findViewById(R.id.img_photo1);
        photoImage2 = view.findViewById(R.id.img_photo2);
        photoImage3 = view.findViewById(R.id.img_photo3);
        photoImage4 = view.findViewById(R.id.img_photo4);
        photoImage5 = view.findViewById(R.id.img_photo5);
        photoImage6 = view.findViewById(R.id.img_photo6);
        mainProgressBar = view.findViewById(R.id.pBar);
        photoProgress1 = view.findViewById(R.id.pb_photo1);
        photoProgress2 = view.findViewById(R.id.pb_photo2);
        photoProgress3 = view.findViewById(R.id.pb_photo3);
        photoProgress4 = view.findViewById(R.id.pb_photo4);
        photoProgress5 = view.findViewById(R.id.pb_photo5);
        photoProgress6 = view.findViewById(R.id.pb_photo6);
        callButton = view.findViewById(R.id.img_call);
        emailButton = view.findViewById(R.id.img_email);
        calendarButton = view.findViewById(R.id.img_calender);
        galleryButton = view.findViewById(R.id.img_gallery);
        viewButton = view.findViewById(R.id.btn_view);
        downloadButton = view.findViewById(R.id.btn_download);
        bookButton = view.findViewById(R.id.btn_book);
        descriptionText = view.findViewById(R.id.tv_description);
        operationHoursText = view.findViewById(R.id.tv_operation_hours);
        breakHoursText = view.findViewById(R.id.tv_break_hours);
        closedOnText = view.findViewById(R.id.tv_closed_on);
        personInChargeText = view.findViewById(R.id.tv_person_in_charge);
        maintenanceInProgressText = view.findViewById(R.id.tv_maintenance_in_progress);
        advanceBookingText = view.findViewById(R.id.tv_advance_booking_period);
        depositText = view.findViewById(R.id.tv_deposit_refundable);
        remarksText = view.findViewById(R.id.tv_special_remarks);
        hostNameText = view.findViewById(R.id.tv_host_name);
        bookingDetailsScroll = view.findViewById(R.id.sv_booking_details);
        photoDetailsScroll = view.findViewById(R.id.sv_photo_details);
        photoLayoutFirst = view.findViewById(R.id.photoLayout1);
        photoLayoutSecond = view.findViewById(R.id.photoLayout2);
        progressLayoutFirst = view.findViewById(R.id.progresslayout1);
        progressLayoutSecond = view.findViewById(R.id.progresslayout2);
        maintenanceHoursLayout = view.findViewById(R.id.ll_maintenancehours);
        maintenanceHoursText = view.findViewById(R.id.tv_maintenance_hours);
        CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));


        // A non-numeric value throws a NumberFormatException. For example, 3 becomes "3 <days>"
        // and 1 becomes "1 <day>", while 0 or a negative number leaves "-".
        int numOfDays = Integer.parseInt(advanceBookingDays);
        String advanceBooking = "-";
        if (numOfDays > 1) {
            advanceBooking = numOfDays + " " + getResources().getString(R.string.txt_days);
        } else if (numOfDays == 1) {
            advanceBooking = numOfDays + " " + getResources().getString(R.string.txt_day);
        }
        String closeD;
        // "-" is shown unchanged, and the seven three-letter day codes map to "every <day>"
        // strings. Any other value, including lowercase codes, shows as an empty string.
        if (closeDay.equals("-"))
            closeD = closeDay;
        else {
            if (closeDay.equals("MON"))
                closeD = getResources().getString(R.string.txt_every_monday);
            else if (closeDay.equals("TUE"))
                closeD = getResources().getString(R.string.txt_every_tuesday);
            else if (closeDay.equals("WED"))
                closeD = getResources().getString(R.string.txt_every_wednesday);
            else if (closeDay.equals("THU"))
                closeD = getResources().getString(R.string.txt_every_thursday);
            else if (closeDay.equals("FRI"))
                closeD = getResources().getString(R.string.txt_every_friday);
            else if (closeDay.equals("SAT"))
                closeD = getResources().getString(R.string.txt_every_saturday);
            else if (closeDay.equals("SUN"))
                closeD = getResources().getString(R.string.txt_every_sunday);
            else
                closeD = "";
        }
        // The icon URL is used only when it is neither blank nor the text "null" and contains
        // .jpg, .jpeg or .png. ProfilePhotoTask then loads it and controls the main progress bar.
        if (!iconUrl.equals("null") && !iconUrl.trim().equals("") && iconUrl != null && (iconUrl.contains(".jpg") || iconUrl.contains(".jpeg") || iconUrl.contains(".png"))) {
            ProfilePhotoTask task = new ProfilePhotoTask(iconUrl, "", mainProgressBar, mainPhoto);
            task.execute();
        } else {
            // The spinner shows and the image is hidden for one second, matching the delay used
            // when loading from a URL.
            mainProgressBar.setVisibility(View.VISIBLE);
            mainPhoto.setVisibility(View.GONE);
            if (facilityType.equals("null") || facilityType.equals("")) {
                mainPhoto.setImageResource(R.drawable.icn_facility_blue);
            } else {
                // A type not listed here leaves the image view with whatever drawable the layout
                // gave it, since the switch has no default case.
                switch (facilityType) {
                    case "BADMINTON":
                        mainPhoto.setImageResource(R.drawable.icn_badminton);
                        break;
                    case "SQUASH":
                        mainPhoto.setImageResource(R.drawable.icn_squash);
                        break;
                    case "TENNIS":
                        mainPhoto.setImageResource(R.drawable.icn_tennis);
                        break;
                    case "BASKETBALL":
                        mainPhoto.setImageResource(R.drawable.icn_basketball);
                        break;
                    case "SWIMMING_POOL":
                        mainPhoto.setImageResource(R.drawable.icn_pool);
                        break;
                    case "SAUNAS":
                        mainPhoto.setImageResource(R.drawable.icn_sauna);
                        break;
                    case "GYM":
                        mainPhoto.setImageResource(R.drawable.icn_gymroom);
                        break;
                    case "YOGA_ROOM":
                        mainPhoto.setImageResource(R.drawable.icn_yoga);
                        break;
                    case "CHILD_PLAYGROUND":
                        mainPhoto.setImageResource(R.drawable.icn_playground);
                        break;
                    case "BARBEQUE_PIT":
                        mainPhoto.setImageResource(R.drawable.icn_bbqpit);
                        break;
                    case "LAUNDRY_SERVICE":
                        mainPhoto.setImageResource(R.drawable.icn_laundry);
                        break;
                    case "OTHER":
                        mainPhoto.setImageResource(R.drawable.icn_facility_blue);
                        break;
                }
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainProgressBar.setVisibility(View.GONE);
                    mainPhoto.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
        // "Y" with "FILE" offers download only, "Y" with "LINK" offers view only, and "Y" with a
        // blank or "null" type offers neither. Any other documentType, or an enableBooking that is
        // neither "Y" nor "N", leaves both buttons as the layout set them.
        if (enableBooking.equalsIgnoreCase("Y")) {
            if (documentType.equals("FILE")) {
                downloadButton.setVisibility(View.VISIBLE);
                viewButton.setVisibility(View.GONE);
            } else if (documentType.equals("null") || documentType.equals("")) {
                downloadButton.setVisibility(View.GONE);
                viewButton.setVisibility(View.GONE);
            } else if (documentType.equals("LINK")) {
                viewButton.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
            }
        } else if (enableBooking.equalsIgnoreCase("N")) {
            downloadButton.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);
        }

        if (enableBooking.equalsIgnoreCase("Y")) {
            if (allowToBook.equalsIgnoreCase("Y")) {
                bookButton.setVisibility(View.VISIBLE);
            } else {
                bookButton.setVisibility(View.GONE);
            }
        } else if (enableBooking.equalsIgnoreCase("N")) {
            // INVISIBLE keeps the button's space in the layout, whereas the GONE used above
            // removes it.
            bookButton.setVisibility(View.INVISIBLE);
        }
        // A missing number or address disables its button and dims it to half opacity, so it
        // cannot be tapped.
        if (contact.equals(null) || contact.equals("null") || contact.equals("")) {
            callButton.setEnabled(false);
            callButton.setAlpha(0.5f);
        }
        if (email.equals(null) || email.equals("null") || email.equals("")) {
            emailButton.setEnabled(false);
            emailButton.setAlpha(0.5f);
        }
        // The calendar button is disabled unless booking is enabled.
        if (enableBooking.equals(null) || enableBooking.equals("null") || enableBooking.equals("") || enableBooking.equals("N")) {
            calendarButton.setEnabled(false);
            calendarButton.setAlpha(0.5f);
        }
        String inProgress = "-";
        // Only "Y" shows the maintenance hours row and marks maintenance as in progress. Any other
        // value leaves "-" and keeps the row as the layout defines it.
        if (maintenance.equals("Y")) {
            maintenanceHoursLayout.setVisibility(View.VISIBLE);
            maintenanceHoursText.setText(maintenanceStart + " - " + maintenanceEnd);
            inProgress = getResources().getString(R.string.txt_action_yes);
        }
        hostNameText.setText(facilityName);
        descriptionText.setText(description);
        // If either time is the text "null", "-" is shown. Otherwise "08:00" and "22:00" display
        // as "08:00- 22:00".
        if ((openTime.equals(null) || openTime.equals("null")) || (closeTime.equals(null) || closeTime.equals("null"))) {
            operationHoursText.setText("-");
        } else {
            operationHoursText.setText(openTime + "- " + closeTime);
        }
        // A blank or "-" value for either end of the break is shown as a single "-".
        if (breakStart.equals("") || breakEnd.equals("")) {
            breakHoursText.setText("-");
        } else if (breakStart.equals("-") || breakEnd.equals("-")) {
            breakHoursText.setText("-");
        } else {
            breakHoursText.setText(breakStart + " - " + breakEnd);
        }

        closedOnText.setText(closeD);
        personInChargeText.setText(personInChargeName);
        maintenanceInProgressText.setText(inProgress);
        advanceBookingText.setText(advanceBooking);
        depositText.setText(deposit);
        remarksText.setText(remark);
        // The screen starts on the details view. The gallery toggle in onCreateView switches away
        // and back.
        bookingDetailsScroll.setVisibility(View.VISIBLE);
        photoDetailsScroll.setVisibility(View.GONE);
        // The loading dialog opened at the start of this method closes after a fixed one-second
        // delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtilities.hideProgressDialog();
            }
        }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the "already asked" flags that requestStoragePermission and callPhone use to
        // choose between a direct request and the settings path.
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        ApiHelper apiHelper = new ApiHelper();
        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();
        HashMap<String, String> user = session.getUserDetails();
        String TOKEN = user.get("token");
        String USER_TYPE = user.get("usertype");
        String USER_ID = user.get("userid");
        String CONDO_ID = user.get("condoid");
        String COMPANY_ID = user.get("companyid");
        // The keys must match the caller's spelling and case exactly ("closeTime", "Remark",
        // "Maintenence", "urlicon"), or the fields stay null. Without arguments every field stays
        // null, and bindViews dereferences most of them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            facilityId = bundle.getString("id");
            facilityType = bundle.getString("type");
            facilityName = bundle.getString("name");
            description = bundle.getString("description");
            openTime = bundle.getString("opentime");
            closeTime = bundle.getString("closeTime");
            breakStart = bundle.getString("breakstart");
            breakEnd = bundle.getString("breakend");
            closeDay = bundle.getString("closeday");
            personInChargeName = bundle.getString("personname");
            email = bundle.getString("email");
            contact = bundle.getString("contact");
            bundle.getString("totalcourt");
            enableBooking = bundle.getString("enablebooking");
            allowToBook = bundle.getString("allowToBook");
            deposit = bundle.getString("deposit");
            advanceBookingDays = bundle.getString("advancbookingday");
            autoApproval = bundle.getString("autoapproval");
            remark = bundle.getString("Remark");
            maintenance = bundle.getString("Maintenence");
            maintenanceStart = bundle.getString("MaintenenceStart");
            maintenanceEnd = bundle.getString("MaintenenceEnd");
            iconUrl = bundle.getString("urlicon");
            documentType = bundle.getString("documenttype");
            document = bundle.getString("document");
            photo1 = bundle.getString("photo1");
            photo2 = bundle.getString("photo2");
            photo3 = bundle.getString("photo3");
            photo4 = bundle.getString("photo4");
            photo5 = bundle.getString("photo5");
            Log.d(logTag, "bundle: " + bundle);
        }
        // Created here, before onCreateView, because the gallery clicks made there clear and fill
        // these lists.
        photoBitmaps = new ArrayList<>();
        dialogBitmaps = new ArrayList<>();
        photoBitmaps.clear();
        dialogBitmaps.clear();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: bindViews assigns the fields and bindClickListeners reads them. The
        // first programmatic click opens the gallery, loads the photos and sets their preview
        // listeners. The second click returns to the details view. Clearing isInitializing
        // afterwards lets later taps show their toasts.
        final View view = inflater.inflate(R.layout.fragment_facility_booking_details, container, false);
        bindViews(view);
        bindClickListeners();
        galleryButton.callOnClick();
        galleryButton.callOnClick();
        isInitializing = false;
        TextView tvNoBooking = view.findViewById(R.id.tv_no_booking);
        return view;
    }

    /**
     * For a present value, this starts an asynchronous ProfilePhotoTask for the slot. It adds the
     * bitmap that the image view holds at the moment of the call to photoBitmaps and makes the
     * slot open the preview at its position. For a blank or "null" value, it hides the slot and
     * removes its spinner after one second.
     */
    public void loadPhoto(String photo, final ProgressBar mProgressBar, ImageView mImageView, final int position) {
        if (!photo.equals("null") && !photo.trim().equals("") && photo != null) {
            ProfilePhotoTask task = new ProfilePhotoTask(photo, "", mProgressBar, mImageView);
            task.execute();
            // Assumes the slot's image view holds a BitmapDrawable; another drawable type would
            // make the cast throw.
            BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
            Bitmap bitmap = drawable.getBitmap();
            photoBitmaps.add(bitmap);
            setPhotoClickListener(mImageView, position);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            }, 1000);
        }

    }

    /**
     * Captures the slot index as final so the click listener can pass it to
     * showImagePreviewDialog.
     */
    private void setPhotoClickListener(ImageView mImageView, final int finalA) {
        mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showImagePreviewDialog(finalA);
            }
        });
    }

    /**
     * Request code shared by every phone-permission request. onRequestPermissionsResult matches it
     * in its first case.
     */
    private static final int CALL_PHONE_REQUEST = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 100 and 102 come from requestPermissions calls made by this fragment. Other codes
        // fall through the switch without effect.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CALL_PHONE_REQUEST:
                boolean phoneAccepted = false;
                // The call is placed only if every result is granted. An empty result array, as
                // when the request is cancelled, leaves phoneAccepted false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        phoneAccepted = false;
                        break;
                    } else
                        phoneAccepted = true;
                }
                if (phoneAccepted)
                    performCallOrDownload(contact, "phone");
                else {
                    // If the platform still offers a rationale for either phone permission, it is
                    // explained and asked again. Otherwise only a toast appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_PHONE_STATE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView tv = new TextView(getActivity());
                        tv.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                        tv.setTextColor(getResources().getColor(R.color.common_text_color));
                        tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                        tv.setTextSize(18);
                        tv.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(tv);
                        builder.setMessage("Allow Maple Residences make call and get contacts.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // This renewed request asks for CALL_PHONE alone, under the same
                                // code 100.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQUEST);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 102:
                // Only the first result is checked, because code 102 always requests the single
                // WRITE_EXTERNAL_STORAGE permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performCallOrDownload("", "storage");
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView tv = new TextView(getActivity());
                        tv.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                        tv.setTextColor(getResources().getColor(R.color.common_text_color));
                        tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                        tv.setTextSize(18);
                        tv.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(tv);
                        builder.setMessage("This lets Maple Residences store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * The branch depends on both arguments: a non-empty contact with "phone" places a call, and an
     * empty contact with "storage" downloads the document. Any other combination does nothing.
     */
    private void performCallOrDownload(String contact, String actionName) {
        if (!contact.equalsIgnoreCase("") && actionName.equalsIgnoreCase("phone")) {
            // ACTION_CALL dials immediately instead of opening the dialer. Callers reach this only
            // after CALL_PHONE has been granted.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + contact)), getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
        } else if (contact.equalsIgnoreCase("") && actionName.equalsIgnoreCase("storage")) {
            String URL = this.document;
            // Uses the document string as the path below the public Downloads folder, the same
            // name the download request uses as its destination.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + URL;
            File direct = new File(path);
            try {
                // The indeterminate dialog is shown before the worker thread starts. Only the
                // status poll dismisses it, on success or failure.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                        getActivity().getResources().getString(R.string.txt_title_downloading),
                        getActivity().getResources().getString(R.string.txt_document_downloading), true);
                final String finalURL = URL;
                // The download is enqueued on a separate thread, and the status checks are posted
                // back to the handler's looper.
                final Thread checkingThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Environment.getExternalStoragePublicDirectory
                                    (Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            final DownloadManager downloadManager = (DownloadManager) getActivity().getApplication()
                                    .getSystemService(Context.DOWNLOAD_SERVICE);
                            // Spaces are encoded as %20 before parsing the URI. The unencoded
                            // string is still used as the title and file name.
                            Uri downloadUri = Uri.parse(finalURL.replace(" ", "%20"));
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                            request.setTitle(finalURL)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalURL)
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The returned id is kept locally, and the poll below does not use it.
                            long downloadReference = downloadManager.enqueue(request);
                            downloadCheckRunnable = new Runnable() {
                                public void run() {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    // The query is filtered by status alone, so the status read is
                                    // that of the first row DownloadManager returns among all
                                    // downloads in these states.
                                    query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
                                    Cursor cursor = downloadManager.query(query);
                                    // With no rows the runnable returns without reposting itself,
                                    // so polling ends and the progress dialog stays open.
                                    if (!cursor.moveToFirst()) {
                                        return;
                                    }
                                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int status = cursor.getInt(columnIndex);
                                    // Paused, pending and running each reschedule the check one
                                    // second later. Success or failure dismisses the dialog and
                                    // removes any pending repost.
                                    switch (status) {
                                        case DownloadManager.STATUS_PAUSED:
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_PENDING:
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_RUNNING:
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            progressDialog.dismiss();
                                            handler.removeCallbacks(downloadCheckRunnable);
                                            break;
                                        case DownloadManager.STATUS_FAILED:
                                            progressDialog.dismiss();
                                            handler.removeCallbacks(downloadCheckRunnable);
                                            break;
                                    }
                                }
                            };
                            // Check a status every second
                            handler.postDelayed(downloadCheckRunnable, 1000);
                        } catch (Exception e) {
                        }
                    }
                };
                checkingThread.start();
            } catch (Exception e) {
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }
    }

    /**
     * Index 0 (CALL_PHONE) is the permission checked alone in onActivityResult and used as the
     * flag key in permissionPrefs. callPhone requires both entries to be granted.
     */
    String[] PERMISSIIONS_1 = {
            android.Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Handles the return from the app-settings page. Code 101 comes from the phone flow and 103
     * from the storage flow. Each rechecks its permission and continues only if it is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIIONS_1[0]) == PackageManager.PERMISSION_GRANTED) {
                performCallOrDownload(contact, "phone");
            }
        } else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                performCallOrDownload("", "storage");
            }
        }
    }

    /**
     * Places a call through a chooser when both phone permissions are granted. Otherwise it
     * follows the same three-way flow as requestStoragePermission. That flow is a rationale
     * dialog, an app-settings dialog under code 101 when an earlier request is on record, or a
     * direct request under code 100.
     */
    public void callPhone(String contact) {
        Intent inCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact));
        if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIIONS_1[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), PERMISSIIONS_1[1]) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent.createChooser(inCall, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIIONS_1[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSIIONS_1[1])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Phone</b>" +
                        "<br/>Allow Maple Residences make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(PERMISSIIONS_1, CALL_PHONE_REQUEST);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (permissionPrefs.getBoolean(PERMISSIIONS_1[0], false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Phone</b>" +
                        "<br/>Allow Maple Residences make call and get contacts." +
                        "<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                requestPermissions(PERMISSIIONS_1, CALL_PHONE_REQUEST);
            }
            // Written after any of the three branches, so the next denied attempt that shows no
            // rationale goes to the app-settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(PERMISSIIONS_1[0], true);
            editor.commit();
        }
    }
}
