/*
 * Builds a screen for writing a comment on a panic event and attaching up to five files, then
 * posting it to the server. The submit button validates the text, checks connectivity and starts
 * SubmitCommentTask. That task posts the comment, reads the new commentId from the reply, then
 * calls uploadComment once per attachment on the same background thread. The shared fields
 * request, response, success and commentId are written by both the task and uploadComment.
 * Attachments come from a storage-permission flow that ends in the system file picker, and
 * onActivityResult appends each accepted file to the attachments list shown by AttachmentAdapter.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.ImageUtils2;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

/**
 * Expects arguments FRAGMENT_FROM_ROOT and PanicId; both are carried forward to the comments
 * screen opened after a successful post.
 */
public class AddCommentFragment extends Fragment {

    private static final String TAG = AddCommentFragment.class.getSimpleName();

    private LinearLayout rootLayout;
    private TextView hostNameView, commentCountView, attachmentLabel;
    private EditText commentInput;
    private ImageButton backButton, addAttachmentButton;
    private Button submitButton;
    private SessionManager session;
    /**
     * Filled from the session in onCreate and sent as sToken with every request.
     */
    private String token = "", userType = "";

    /**
     * Holds the temporary JPEG made from an image attachment until a successful upload deletes it.
     */
    private File convertedImage;
    /**
     * addCommentAction is the sAction value for posting the comment text, and addAttachmentAction
     * the one for each file upload.
     */
    private String comment, fromRoot, panicId, commentId, addCommentAction = "addPanicComment2";

    private String addAttachmentAction = "addPanicCommentAttachment";

    /**
     * Each entry has the keys attachmentType (extension), attachmentFile (full path) and
     * attachmentName (text after the last slash). AttachmentAdapter receives this same list
     * object, so its removals change this list too.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter attachmentAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * success and response are written on the background thread by SubmitCommentTask and by
     * uploadComment, and read on the UI thread in onPostExecute. After attachments are uploaded,
     * they hold the result of the last request sent.
     */
    Boolean success;
    private SharedPreferences preferences;
    ProgressDialog progressDialog;
    HashMap<String, Object> response;
    JSONArray dataArray;
    private AlertDialog alertDialog;

    //select attachment
    private String attachmentPath = "";

    /**
     * One parameter set is reused for the comment post and for every attachment upload that
     * follows it.
     */
    MultipartParams request = new MultipartParams();

    //storage permission
    String[] storagePermissions = {WRITE_EXTERNAL_STORAGE};

    /**
     * Tracks how many attachments are listed: it rises when a picked file is accepted and falls
     * when one is removed. The add button refuses more once it reaches 5.
     */
    private int attachmentCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading dialog is created once here and reused by every SubmitCommentTask run.
        progressDialog = new ProgressDialog(getActivity());

        // Session Manager
        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        // Shared Preferences for permission
        preferences = getActivity().getSharedPreferences("permission", Context.MODE_PRIVATE);

        // get session data
        HashMap<String, String> sessionUser = session.getUserDetails();
        // Only the token and user type are kept in fields; the other session values are read into
        // locals.
        token = sessionUser.get("token");
        userType = sessionUser.get("usertype");
        String sendUserId = sessionUser.get("userid");
        String sendUserName = sessionUser.get("username");
        String sendCondoId = sessionUser.get("condoid");
        String sendCompanyId = sessionUser.get("companyid");

        Log.d(TAG, "usertype: " + userType);

        // Bundle get passing data
        Bundle commentsBundle = getArguments();
        // Without arguments, fromRoot and panicId stay null, and the post and the later navigation
        // depend on both.
        if (commentsBundle != null) {
            String fragmentFrom = commentsBundle.getString("FRAGMENT_FROM");
            fromRoot = commentsBundle.getString("FRAGMENT_FROM_ROOT");
            panicId = commentsBundle.getString("PanicId");
            Log.d(TAG, "bundle: " + commentsBundle);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Views are bound before listeners are attached, because setupListeners uses the fields
        // that bindViews fills.
        View view = inflater.inflate(R.layout.fragment_panic_event_add_comment, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Pops back to the back stack entry at the given index, removing that entry too; flag 1 is
     * FragmentManager.POP_BACK_STACK_INCLUSIVE. For example, with entries [A, B, C, D] and
     * position 1, the entries B, C and D are removed. With an empty back stack it does nothing.
     */
    private void popFragments(int position) {
        // first get support fragment manager
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // only when the back stack has entries
        if (fm.getBackStackEntryCount() > 0) {
            // pop back to the entry at the given position, that entry included
            fm.popBackStack(fm.getBackStackEntryAt(position).getId(), 1);
        }
    }

    /**
     * Looks up every view used later and sets the fixed header and attachment label texts.
     */
    public void bindViews(View view) {

        backButton = view.findViewById(R.id.img_navigate_back);
        hostNameView = view.findViewById(R.id.tv_host_name);
        rootLayout = view.findViewById(R.id.ll_root);
        attachmentLabel = view.findViewById(R.id.tv_attachment);
        commentCountView = view.findViewById(R.id.tv_count_comment);
        commentInput = view.findViewById(R.id.edt_comment);
        addAttachmentButton = view.findViewById(R.id.img_add_attachment);
        submitButton = view.findViewById(R.id.btn_submit);
        attachmentList = view.findViewById(R.id.rv_attachment);

        hostNameView.setText(getResources().getString(R.string.txt_add_comment));
        attachmentLabel.setText(getResources().getString(R.string.txt_attachment) + " " + getResources().getString(R.string.txt_upload_attachment_msg));

        attachmentList.setHasFixedSize(true);
        // A five-column grid is created here but only applied to the list in onActivityResult,
        // when the first attachment is added.
        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        attachmentList.setLayoutManager(layoutManager);

    }

    public void setupListeners() {

        // Goes back to the previous screen without posting anything.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // hide the submit button while the keyboard is open
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Takes the keyboard height to be the gap between the bottom of the visible window
                // frame and the full root view height. For example, with a screen of 2000 px and a
                // frame bottom of 1100, the gap is 900, which is above 15% (300), so submit is
                // hidden. With a frame bottom of 1900, the gap is 100, so submit stays visible.
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                Log.d(TAG, "keypadHeight = " + keypadHeight);

                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    submitButton.setVisibility(View.GONE);

                } else {
                    // keyboard is closed
                    submitButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Returning false leaves the touch unconsumed, so the child views still get their normal
        // touch handling.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                return false;
            }
        });

        //Hide keyboard when the comment field loses focus
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // b is the new focus state; the keyboard is hidden only when the comment field
                // loses focus.
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Shows the current length against 500, for example "42 / 500". This only updates
                // the counter; it does not limit the input.
                commentCountView.setText(String.valueOf(s.length()) + " / " + "500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }
                // The limit is checked before any permission work, so at five attachments the
                // picker is never opened.
                if (attachmentCount == 5) {
                    Toast.makeText(getActivity(), "Maximum 5 attachments.", Toast.LENGTH_SHORT).show();
                } else {
                    requestStoragePermission();
                }
            }
        });

        // The only check is that the comment is not empty. Attachments alone cannot be sent
        // without text.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reset errors.
                commentInput.setError(null);

                //get fields data
                comment = commentInput.getText().toString();

                boolean cancel = false;
                View focusView = null;

                //Check that a comment was entered
                if (TextUtils.isEmpty(comment)) {
                    // The error text is wrapped in HTML so it shows in a serif font, matching the
                    // dialog titles in this class.
                    commentInput.setError(Html.fromHtml("<font face='serif'>" + getString(R.string.error_field_required) + "</font>"));
                    focusView = commentInput;
                    cancel = true;

                }

                if (cancel) {

                    //There was an error; focus the form field with the error.
                    focusView.requestFocus();

                } else {

                    // Validation passed; connectivity checks and the network post happen in
                    // submitComment.
                    submitComment();
                }
            }

        });

    }

    /**
     * Opens the system picker for any openable file type. Request code 1 is the one
     * onActivityResult handles as a picked file.
     */
    private void openFilePicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isMenuOpen = true;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the request code used by every requestPermissions call in this class.
        if (requestCode == 102) {
            // An empty grantResults array counts as a denial, so it falls through to the rationale
            // or toast branches.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openFilePicker();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)) {

                // The user denied but may still be asked again, so a custom dialog explains the
                // need and ALLOW asks again with code 102.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                final TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);
                alertDialog.setMessage("This lets Acme Homes store and access information like photos on your phone and its SD card.");
                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });

                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();

            } else {

                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Opens the picker at once if storage access is granted. Otherwise it takes one of three
     * paths: a rationale dialog, a dialog leading to app settings, or a plain permission request.
     */
    public void requestStoragePermission() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {

            //If the storage permission has been denied previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), storagePermissions[0])) {

               // shouldShowRequestPermissionRationale is true after an earlier denial that can
               // still be asked again; this dialog explains why, then asks again on ALLOW.
               AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                final TextView title = new TextView(getActivity());
                // You Can Customise your Title here
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(title);

                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Acme Homes storage and access information like photos on your phone and its SD card."));

                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.cancel();
                        requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);

                    }
                });
                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialog.show();
            } else {

                // Rationale is false both on the very first request and after a permanent denial.
                // The stored flag, set below on every denied pass, tells them apart: true means
                // access was asked for before, so only the settings screen can grant it.
                if (preferences.getBoolean(storagePermissions[0], false)) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    final TextView title = new TextView(getActivity());
                    // You Can Customise your Title here
                    title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);

                    alertDialog.setCustomTitle(title);

                    alertDialog.setMessage(Html.fromHtml(
                            "<b>Storage</b><br/>This lets Acme Homes storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."
                    ));

                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();

                            // Opens this app's system details page. Returning from it with code
                            // 103 rechecks the permission in onActivityResult.
                            Intent intent1 = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent1.setData(uri);
                            startActivityForResult(intent1, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();

                } else {
                    // First request in this install: the flag is still false, so the system dialog
                    // is asked for directly.
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 102);

                }

            }
            // Recorded on every pass where access is missing, so the next missing-access call that
            // gets a false rationale goes to the settings dialog.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(storagePermissions[0], true);
            editor.commit();


        } else {
            // Access is already granted: this starts the same picker as openFilePicker, using the
            // intent made at the top of the method.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Binds the attachments list into grid cells that show a type icon, the file name and a remove
     * button.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        /**
         * The empty list here is replaced by the constructor argument, so the adapter works on the
         * fragment's own attachments list.
         */
        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();


        public class AttachmentViewHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail, removeButton;
            public TextView nameView;


            public AttachmentViewHolder(@NonNull View view) {
                super(view);

                thumbnail = view.findViewById(R.id.img_photo);
                removeButton = view.findViewById(R.id.img_remove);
                nameView = view.findViewById(R.id.tv_attach_name);
            }

        }

        @Override
        public int getItemCount() {

            return attachments.size();
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            View comItemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_comment_add_attachment, viewGroup, false);
            return new AttachmentViewHolder(comItemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final AttachmentAdapter.AttachmentViewHolder holder, final int i) {

            // attachmentId is read, but new entries from onActivityResult never set it, so it is
            // null for them.
            String fileType = attachments.get(i).get("attachmentType");
            String fileName = attachments.get(i).get("attachmentName");
            String fileId = attachments.get(i).get("attachmentId");

            // Icons are chosen by extension, ignoring case. For example, "JPG" gets the image
            // icon, while "jpeg" or "gif" fall through to the generic icon.
            if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_doc);
            } else if (fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_excel);
            } else if (fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_ppt);
            } else if (fileType.equalsIgnoreCase("pdf")) {
                holder.thumbnail.setImageResource(R.drawable.resources_pdf);
            } else if (fileType.equalsIgnoreCase("txt")) {
                holder.thumbnail.setImageResource(R.drawable.resources_txt);
            } else if (fileType.equalsIgnoreCase("png")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            } else if (fileType.equalsIgnoreCase("jpg")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            } else if (fileType.equalsIgnoreCase("avi")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("flv")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("wmv")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("mov")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("mp4")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            } else {
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read at click time rather than using i, because earlier
                    // removals shift positions after this cell was bound.
                    attachments.remove(holder.getAdapterPosition());
                    // Refreshes every cell and lowers the outer counter, so the five-attachment
                    // limit counts the removed slot as free again.
                    notifyDataSetChanged();
                    attachmentCount--;

                }
            });

            holder.nameView.setText(fileName);
        }
    }

    /**
     * Uploads one attachment for an existing comment. It runs inside
     * SubmitCommentTask.doInBackground, so the blocking send happens off the UI thread. Each call
     * sends its file under the key attachment1.
     */
    public void uploadComment(String attachmentPath, String commentId) {

        WebServiceClient client = new WebServiceClient();

        // These keys are written into the shared request, on top of the values SubmitCommentTask
        // put there for the comment post.
        request.putString("sAction", addAttachmentAction);
        request.putString("sToken", token);
        request.putString("sRequestType", "POST");
        request.putString("iCommentId", commentId);

        // The extension is the text after the last dot. For example,
        // "/sdcard/Download/plan.v2.png" gives "png". A path with no dot gives back the whole
        // path.
        if(!attachmentPath.isEmpty()){

            try {

                Log.d("attachmentPath",attachmentPath);

                //if comment attachment exists
                String attachmentFileFormat = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);

                Log.d("attachmentFileFormat",attachmentFileFormat);

                // Formats that ImageUtils2 accepts are converted to a JPEG before sending. All
                // other files are sent as they are.
                if (ImageUtils2.isConvertibleImage(attachmentFileFormat)) {

                    convertedImage = ImageUtils2.convertToJpeg(getActivity(), attachmentPath);
                    request.putFile("attachment" + "1", convertedImage);
                    Log.d(TAG, "AddAttachment: Converted jpeg file has uploaded");

                } else {

                    // If the file or the conversion throws FileNotFoundException, the catch below
                    // only logs it, and the request is still sent.
                    request.putFile("attachment" + "1", new File(attachmentPath));
                    Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }

            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }
        }
        //get response
        response = client.send(request);

        // This overwrites the success field that SubmitCommentTask set for the comment post.
        success = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));

        if (!success) {

            Log.e(TAG, "Couldn't get any data from the url");

        } else {

            // The temporary JPEG is deleted only after a successful upload; on failure it stays
            // referenced in convertedImage.
            if (convertedImage != null) {

                ImageUtils2.deleteConvertedImage(convertedImage);
                convertedImage = null;
                Log.d(TAG, "convertedPanicEventImage cleared");
            }
        }
    }

    /**
     * Starts SubmitCommentTask only when a network is present and the host answers. Otherwise it
     * replaces any open common dialog with a lost-connection or no-internet message.
     */
    public void submitComment() {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {

            if (CommonUtilities.isHostReachable()) {

                new SubmitCommentTask(addCommentAction, token, panicId, comment).execute();

                // Cleared as soon as the task is started, not when it finishes.
                CommonUtilities.isLoggedInFlag = false;

            } else {

                // Any dialog already open through CommonUtilities is dismissed first, so only one
                // message shows.
                CommonUtilities.dismissAlertDialog();

                String lostConnection = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showCommonDialog(getActivity(), lostConnection, false);
            }


        } else {

            CommonUtilities.dismissAlertDialog();

            String txt_NoInternetConnection = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showCommonDialog(getActivity(), txt_NoInternetConnection , false);
        }
    }

    //Async Task: post the comment, then upload its attachments
    private class SubmitCommentTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();

        /**
         * These fields hide the fragment's token, panicId and comment inside the task. The
         * fragment's own panicId is reached through AddCommentFragment.this.
         */
        private final String action, token, panicId, comment;

        SubmitCommentTask(String action, String token, String panicId, String comment) {

            this.action = action;
            this.token = token;
            this.panicId = panicId;
            // The comment is passed through encodeText once, at construction, before it is placed
            // in the request.
            this.comment = CommonUtilities.encodeText(comment);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Writes into the fragment's shared request, which uploadComment later adds its own
            // values to.
            request.putString("sAction", action);
            request.putString("sToken", token);
            request.putString("sRequestType", "GET");
            request.putString("iPanicId", panicId);
            request.putString("sComment", comment);

            // Blocking network call on the background thread. A reply without a success entry
            // would throw on toString.
            response = apiClient.send(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                // the error dialog is shown in onPostExecute on the UI thread
                Log.e(TAG, "Couldn't get any data from the url");

            } else {

                try {

                    //get main json data
                    dataArray = new JSONArray(response.get("data").toString());

                    // If the data array holds several objects, the commentId of the last one wins.
                    // If it is empty, commentId keeps its previous value.
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject data = dataArray.getJSONObject(i);

                        commentId = data.getString("commentId");

                    }

                    //upload each attachment for the new comment
                    if (attachments.size() > 0) {

                        // Attachments are uploaded one after another, each tied to the commentId
                        // just received. A JSON error skips all of them.
                        for (int i = 0; i < attachments.size(); i++) {

                            uploadComment(attachments.get(i).get("attachmentFile"), commentId);
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }

            }
            // Nothing is returned; onPostExecute reads the shared success field instead.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss the loader while the post and uploads
            // run.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            // Set after show(), since the dialog builds its default layout when first shown; this
            // replaces it with the loading indicator.
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            // The loader is dismissed in every case. The rest runs only while the fragment is
            // attached, since getActivity and getResources need a live host.
            progressDialog.dismiss();

            //Fragment is attached to an activity.
            if (isAdded()) {

                //After finish async data
                if (success) {

                    // On success, opens the comments list for the same panic event and passes the
                    // root screen name along.
                    Fragment panicCommentFragment = new PanicCommentsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", TAG);
                    bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                    bundle.putString("PanicId", AddCommentFragment.this.panicId);

                    panicCommentFragment.setArguments(bundle);

                    FragmentManager manager = getActivity().getSupportFragmentManager();

                    // Coming from MoreResidenceMenuFragment, the stack is popped from index 2;
                    // otherwise from index 1. Each pop includes the entry at that index.
                    if(fromRoot.equalsIgnoreCase("MoreResidenceMenuFragment")){
                        popFragments(2);
                    }else{
                        popFragments(1);
                    }

                    FragmentTransaction transaction = manager.beginTransaction();

                    // The comments screen is added on top, and this fragment is hidden rather than
                    // replaced. The back stack entry is named after fromRoot.
                    transaction.add(R.id.frame_container, panicCommentFragment);
                    transaction.hide(AddCommentFragment.this);
                    transaction.addToBackStack(fromRoot);
                    transaction.commit();

                } else {

                    // A failed comment post shows the comment-failed message.
                    showErrorDialog("COMMENT");
                }
            }
        }
    }

    /**
     * Shows the shared alert layout with an alert icon. "COMMENT" selects the comment-failed text
     * and "ATT" the attachment-failed text; any other value leaves the layout's own text.
     */
    private void showErrorDialog(String error) {

        //inflater layout for dialog
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        //Create Dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setCancelable(true);

        LinearLayout rootLayout = dialogLayout.findViewById(R.id.layout_root);
        ImageView iconView = (ImageView) dialogLayout.findViewById(R.id.img_icon);
        Button okButton = dialogLayout.findViewById(R.id.btn_ok);
        TextView msgView = (TextView) dialogLayout.findViewById(R.id.tv_msg);

        try {

            iconView.setImageResource(R.drawable.icon_alert);

            if (error.equalsIgnoreCase("COMMENT")) {

                msgView.setText(getResources().getString(R.string.txt_upload_comment_failed_msg));

            } else if (error.equalsIgnoreCase("ATT")) {

                msgView.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));

            }

        } catch (Exception e) {

            Log.e(TAG, e.getMessage() + "");
        }

        //Show dialog
        alertDialog = builder.create();
        // The transparent window background lets the rounded dialog layout show without the
        // default frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // The dialog is kept in a field so this OK handler can dismiss it.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The 103 branch below belongs to this if, so the permission recheck runs only when the
        // result code is not RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                try {
                    Uri uri = data.getData();

                    // From Android 11 (API 30), the picked URI is resolved through getPathFromUri
                    // with the Downloads directory; older versions use getPath.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        attachmentPath = FileUtils.getPathFromUri(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtils.getPath(getActivity(), uri);
                    }

                    //Check Size of file
                    File file = new File(attachmentPath);
                    // Integer division truncates at each step, so the limit is 26 MiB minus one
                    // byte. For example, 27,262,975 bytes gives 26,623 KB, which gives 25 MB and
                    // is accepted; 27,262,976 bytes gives 26 MB and is rejected.
                    long fileSizeInBytes = file.length();
                    long fileSizeInKB = fileSizeInBytes / 1024;
                    long fileSizeInMB = fileSizeInKB / 1024;

                    HashMap<String, String> addedAttachment = new HashMap<String, String>();

                    if (fileSizeInMB > 25) {

                        showErrorDialog("ATT");

                    } else {

                        Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        // The type and name come from the path text. For example,
                        // "/storage/Download/report.PDF" gives type "PDF" and name "report.PDF".
                        addedAttachment.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        addedAttachment.put("attachmentFile", attachmentPath);
                        addedAttachment.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));

                        attachments.add(addedAttachment);
                        Log.d(TAG, "Attachment: " + attachments);

                        // The five-column grid is set on each accepted file, which makes it take
                        // effect when the first attachment arrives.
                        attachmentList.setLayoutManager(gridLayoutManager);

                        // A new adapter over the same list is created and set for each added file.
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);

                        // Counted only when the file is accepted; an oversized file shows the
                        // error dialog and leaves the count unchanged.
                        attachmentCount++;
                    }

                } catch (Exception e) {
                    // Any failure here, such as a null intent or an unresolved path, is only
                    // logged, and no attachment is added.
                    e.printStackTrace();
                }
            }
        }else if(requestCode == 103){

            // On return from the settings screen, the picker opens only if storage access is now
            // granted; otherwise nothing happens.
            if (ContextCompat.checkSelfPermission(getActivity(), storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {

                openFilePicker();

            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view, with no extra flags.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
