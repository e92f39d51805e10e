/*
 * Loads one invoice from the server and shows it, together with its attachments and payment
 * history, choosing between two detail panels by the stored accounting software type. onCreate
 * reads the session token, the fragment arguments (origin, invoice id, status, subscription flag)
 * and the preferences. onCreateView then binds views, which starts an InvoiceLoadTask. The task
 * fills the invoice and attachments fields off the main thread, and onPostExecute copies them into
 * the views, builds both adapters and decides whether Make Payment shows. Attachment taps open a
 * media viewer or go through a storage-permission flow that ends in a DownloadManager download.
 */
package app.visitor.favourite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import billing.invoice.model.PaymentRecord;
import billing.invoice.model.UtilityBill;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDetailsFragment extends Fragment {

    /**************************************** Variables **************************************/
    private String fromFragment;
    /**
     * Written by InvoiceLoadTask.doInBackground from the response's "success" entry and read back
     * in onPostExecute; as a boxed Boolean it is null until the first load reaches that point.
     */
    private Boolean success;
    private SessionManager session;
    /**
     * Session token read in onCreate and sent as the sToken parameter of every invoice request.
     */
    private String token = "";
    private String userType = "";
    /**
     * Taken from the "invoiceStatus" argument and only compared ("Pending", "Paid") when
     * onPostExecute decides whether the Make Payment button shows.
     */
    private String invoiceStatus;
    /**
     * Taken from the "subscribed" argument; for a Pending invoice, only "Y" (any case) makes the
     * Make Payment button visible.
     */
    private String subscribed;
    /**
     * Invoice id from the "invoiceId" argument, sent as the iInvoiceId request parameter.
     */
    private String invoiceId;
    private SharedPreferences sharedPreferences;
    /**
     * Used only for its isTerminateUse() check in the Make Payment decision.
     */
    private AccountSettingManager preferences;

    private Handler handler = new Handler();
    /**
     * onDestroy removes this runnable's callbacks from handler so nothing queued for it runs after
     * the fragment is destroyed.
     */
    private Runnable pendingRunnable = null;
    /**
     * Read from preferences in onCreate; any value other than "Y" (compared ignoring case) keeps
     * the Make Payment button hidden and disabled.
     */
    private String enablePayment;

    /**************************************** Views **************************************/
    private TextView hostNameLabel;
    /**
     * loadingDialog is created once in onCreate and reused by each load task, while downloadDialog
     * is built anew for every download.
     */
    ProgressDialog loadingDialog, downloadDialog;
    private ImageView invoiceVertIndicator, invoiceHorzIndicator, paymentVertIndicator, paymentHorzIndicator;
    private ImageButton navigateBackButton;
    /**
     * invoiceDetailsContents and invoiceSqlContents are alternative panels: SQL_ACC invoices fill
     * and toggle the SQL one, every other type uses the standard one.
     */
    private LinearLayout invoiceDetailsTitle, invoiceDetailsContents, invoiceSqlContents, attachmentContainer, paymentTitle, paymentContents;
    /**
     * Generic label/value rows whose labels onPostExecute rewrites per template, for example
     * dueDateLabel shows current reading for ELECTRICITY and meter serial number for WATER; the
     * ...Sql views and accountCode, amount, totalOutstanding belong only to the SQL panel.
     */
    private TextView invoiceDate, invoiceNo, debtorAccountLabel, debtorAccount, dueDateLabel, dueDate, billingItemLabel, billingItem,
        principleAmountLabel, principleAmountValue, invoiceAmountLabel, invoiceAmountValue, balanceAmountLabel, balanceAmountValue,
        descriptionLabel, descriptionValue, icptLabel, icptValue, tariffLabel, tariffValue, surchargeLabel, surchargeValue, payableAmountLabel, payableAmountValue,
        invoiceDateSql, invoiceNoSql, accountCode, amount, totalOutstanding;
    private RecyclerView attachmentList, paymentList;
    private RecyclerView.LayoutManager paymentLayoutManager;
    private GridLayoutManager attachmentLayoutManager;
    /**
     * Both adapters are rebuilt each time a load succeeds and are given the lists the load
     * produced.
     */
    private RecyclerView.Adapter attachmentAdapter, paymentAdapter;
    private Button makePaymentButton;

    /************************************** Variables *************************************/
    private boolean invoiceExpanded = true;
    /**
     * The header click handlers read these flags to choose whether to collapse or expand, so each
     * flag must reflect what the matching panel is currently showing.
     */
    private boolean paymentExpanded = false;
    /**
     * "IFCA" is only the starting value; onCreate replaces it with the stored preference, and only
     * "SQL_ACC" changes behaviour, every other value takes the standard path.
     */
    private String accountingSoftwareType = "IFCA";

    /**
     * Rebuilt from each element of the response's data array; after the loop it holds the last
     * element, which is the one onPostExecute displays.
     */
    private UtilityBill invoice;
    private JSONArray dataArray;
    String invoiceAction = "getMyInvoice";
    /**
     * onPostExecute compares the running task's action with this value to decide between the SQL
     * panel and the standard panel.
     */
    private String invoiceSqlAction = "getMyInvoiceSQL";
    /**
     * Replaced with a fresh instance at the start of every doInBackground, so parameters from an
     * earlier load never carry over.
     */
    private MultipartParams requestParams = new MultipartParams();
    /**
     * response and error are written on the load task's background thread and are not read by the
     * UI apart from logging.
     */
    private HashMap<String, Object> response;
    private String error;
    /**
     * Shared list: cleared in loadInvoice, filled by addAttachment on the background thread, then
     * handed by reference to AttachmentAdapter in onPostExecute.
     */
    ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();
    private AccountSettingManager appPreferences;
    /**
     * fileName and fileType are scratch fields overwritten by every addAttachment call; the values
     * that matter are the copies stored in each attachment map.
     */
    private String fileName;
    private String fileType;
    /**
     * attachmentUrl, attachmentType and attachmentName remember the last file sent down the
     * permission path, so the permission result (code 102) and the return from app settings (code
     * 103) can start its download later.
     */
    private String attachmentUrl = "";
    private String attachmentType = "";
    private String attachmentName = "";


    /**************************************** Override Functions ****************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything the load depends on (token, invoiceId, accountingSoftwareType, enablePayment,
        // invoiceStatus, subscribed) is read here, before onCreateView runs and starts the load
        // task.
        super.onCreate(savedInstanceState);

        // Created with the activity context; InvoiceLoadTask shows it in onPreExecute and
        // dismisses it in onPostExecute.
        loadingDialog = new ProgressDialog(getActivity());

        preferences = new AccountSettingManager(getActivity().getApplicationContext());

        session = new SessionManager(getActivity().getApplicationContext());
        session.initialize();

        HashMap<String, String> u = session.getUserDetails();
        token = u.get("token");
        userType = u.get("usertype");
        String userId = u.get("userid");
        String userName = u.get("username");
        String condoId = u.get("condoid");
        String companyId = u.get("companyid");

        Log.d("InvoiceDetailsFragment", "usertype: " + userType);

        Bundle bundle = this.getArguments();
        // Without arguments, fromFragment, subscribed, invoiceId and invoiceStatus all stay null.
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            String fromFragment_root = bundle.getString("FRAGMENT_FROM_ROOT");
            subscribed = bundle.getString("subscribed");
            invoiceId = bundle.getString("invoiceId");
            invoiceStatus = bundle.getString("invoiceStatus");

            Log.d("InvoiceDetailsFragment", "bundle: " + bundle);
        }

        appPreferences = new AccountSettingManager(getActivity().getApplicationContext());
        // Overwrites the "IFCA" default with the stored value before any load starts, so the
        // request action and the panel both follow the preference.
        accountingSoftwareType = appPreferences.getAccountingValue("accountingSoftwareType");
        enablePayment = appPreferences.getEnablePayment();
        Log.e("InvoiceDetailsFragment", "enablePayment 1: " + enablePayment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews starts the load and setupListeners runs right after; because onPostExecute is
        // posted to the main thread, which is busy here, the listeners always exist before results
        // are shown.
        View view = inflater.inflate(R.layout.fragment_invoice_details, container, false);

        bindViews(view);
        setupListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(pendingRunnable);
    }


    /****************************************** Bind Views ***************************************/
    public void bindViews(View view)
    {
        // Finds every view the fragment later updates, sets the title text and, as its last step,
        // calls loadInvoice so the task starts only once all target views are bound.
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        hostNameLabel = view.findViewById(R.id.tv_host_name);

        LinearLayout root = view.findViewById(R.id.ll_root);
        invoiceDetailsTitle = view.findViewById(R.id.ll_invoice_details_title);
        invoiceDetailsContents = view.findViewById(R.id.ll_invoice_details_contents);
        invoiceSqlContents = view.findViewById(R.id.ll_invoice_sql_details_contents);
        attachmentContainer = view.findViewById(R.id.ll_attachment);
        paymentTitle = view.findViewById(R.id.ll_payment_details_title);
        paymentContents = view.findViewById(R.id.ll_payment_details_contents);
        invoiceVertIndicator = view.findViewById(R.id.iv_indicator_vert_invoice_details);
        invoiceHorzIndicator = view.findViewById(R.id.iv_indicator_horz_invoice_details);
        paymentVertIndicator = view.findViewById(R.id.iv_indicator_vert_payment_details);
        paymentHorzIndicator = view.findViewById(R.id.iv_indicator_horz_payment_details);
        invoiceDate = view.findViewById(R.id.tv_invoice_date);
        invoiceNo = view.findViewById(R.id.tv_invoice_no);
        debtorAccountLabel = view.findViewById(R.id.tv_debtor_account_parent);
        debtorAccount = view.findViewById(R.id.tv_debtor_account);
        dueDateLabel = view.findViewById(R.id.tv_due_date_parent);
        dueDate = view.findViewById(R.id.tv_due_date);
        billingItemLabel = view.findViewById(R.id.tv_billing_item_parent);
        billingItem = view.findViewById(R.id.tv_billing_item);
        principleAmountLabel = view.findViewById(R.id.tv_principle_amount_parent);
        principleAmountValue = view.findViewById(R.id.tv_principle_amount);
        invoiceAmountLabel = view.findViewById(R.id.tv_invoice_amount_parent);
        invoiceAmountValue = view.findViewById(R.id.tv_invoice_amount);
        balanceAmountLabel = view.findViewById(R.id.tv_balance_amount_parent);
        balanceAmountValue = view.findViewById(R.id.tv_balance_amount);
        descriptionLabel = view.findViewById(R.id.txt_description);
        descriptionValue = view.findViewById(R.id.tv_description);
        icptLabel = view.findViewById(R.id.tv_ICPT_parent);
        icptValue = view.findViewById(R.id.tv_ICPT);
        tariffLabel = view.findViewById(R.id.tv_tariff_parent);
        tariffValue = view.findViewById(R.id.tv_tariff);
        surchargeLabel = view.findViewById(R.id.tv_surcharge_parent);
        surchargeValue = view.findViewById(R.id.tv_surcharge);
        payableAmountLabel = view.findViewById(R.id.tv_payable_amount_parent);
        payableAmountValue = view.findViewById(R.id.tv_payable_amount);

        invoiceDateSql = view.findViewById(R.id.tv_invoice_date_sql);
        invoiceNoSql = view.findViewById(R.id.tv_invoice_no_sql);
        accountCode = view.findViewById(R.id.tv_account_code);
        amount = view.findViewById(R.id.tv_amount);
        totalOutstanding = view.findViewById(R.id.tv_total_outstanding);

        attachmentList = view.findViewById(R.id.rv_attachment);
        paymentList = view.findViewById(R.id.rv_payments);
        makePaymentButton = view.findViewById(R.id.btn_make_payment);

        // Turns off nested scrolling on both lists so they move with the surrounding page instead
        // of scrolling on their own.
        attachmentList.setNestedScrollingEnabled(false);
        paymentList.setNestedScrollingEnabled(false);

        hostNameLabel.setText(getResources().getString(R.string.txt_invoice));

        loadInvoice();
    }

    public void setupListeners()
    {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Origins are compared ignoring case; the two payment origins and every
                // unrecognised origin pop the back stack, and only "NotificationDialogActivity"
                // goes through the activity's onBackPressed instead.
                if (fromFragment.equalsIgnoreCase("PaymentDetailsFragment") || fromFragment.equalsIgnoreCase("PaymentInvoiceListingFragment")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if(fromFragment.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        invoiceDetailsTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Collapses or expands only the panel that matches accountingSoftwareType, showing
                // the vertical indicator when expanded and the horizontal one when collapsed, then
                // flips invoiceExpanded.
                if (invoiceExpanded) {
                    if (accountingSoftwareType.equals("SQL_ACC")) {
                        invoiceSqlContents.setVisibility(View.GONE);
                    } else {
                        invoiceDetailsContents.setVisibility(View.GONE);
                    }
                    invoiceVertIndicator.setVisibility(View.GONE);
                    invoiceHorzIndicator.setVisibility(View.VISIBLE);
                    invoiceExpanded = false;
                } else {
                    if (accountingSoftwareType.equals("SQL_ACC")) {
                        invoiceSqlContents.setVisibility(View.VISIBLE);
                    } else {
                        invoiceDetailsContents.setVisibility(View.VISIBLE);
                    }
                    invoiceVertIndicator.setVisibility(View.VISIBLE);
                    invoiceHorzIndicator.setVisibility(View.GONE);
                    invoiceExpanded = true;
                }
            }
        });

        paymentTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same toggle for the payment section: contents and indicators swap visibility and
                // paymentExpanded flips on each tap.
                if (paymentExpanded) {
                    paymentContents.setVisibility(View.GONE);
                    paymentVertIndicator.setVisibility(View.GONE);
                    paymentHorzIndicator.setVisibility(View.VISIBLE);
                    paymentExpanded = false;
                } else {
                    paymentContents.setVisibility(View.VISIBLE);
                    paymentVertIndicator.setVisibility(View.VISIBLE);
                    paymentHorzIndicator.setVisibility(View.GONE);
                    paymentExpanded = true;
                }
            }
        });

        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the payment listing on top of this fragment; hide plus add, instead of
                // replace, keeps this fragment and its loaded views alive, so popping the
                // "InvoiceDetailsFragment" back stack entry shows it again without reloading.
                // FRAGMENT_FROM_ROOT passes this fragment's own origin forward.
                Fragment paymentInvoiceListing = new PaymentInvoiceListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InvoiceDetailsFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fromFragment);
                paymentInvoiceListing.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(InvoiceDetailsFragment.this);
                fragmentTransaction.add(R.id.frame_container, paymentInvoiceListing);
                fragmentTransaction.addToBackStack("InvoiceDetailsFragment");
                fragmentTransaction.commit();
            }
        });

        invoiceNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the invoice's document URL as the url parameter of a web document viewer
                // and hands it to whichever app handles ACTION_VIEW; it reads the invoice field
                // filled by the load task.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://drive.google.com/viewerng/viewer?embedded=true&url=" + invoice.getDocumentUrl()));
                getActivity().startActivity(intent);
            }
        });
    }


    /****************************************** Pub Functions ***************************************/

    public void openMediaViewer(String file, String type, String name, String formatType) {
        // The formatType extra is "image" or "video", chosen by AttachmentAdapter from the file
        // extension; the other extras pass the file URL, extension and name through unchanged.
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);

        intent.putExtra("attachmentFile", file);
        intent.putExtra("attachmentType", type);
        intent.putExtra("attachmentName", name);
        intent.putExtra("formatType", formatType);

        getActivity().startActivity(intent);
    }

    /**
     * When storage access is missing there are three paths: if the system asks for a rationale,
     * explain and re-request; else if sharedPreferences records an earlier request, treat access
     * as blocked and offer app settings; otherwise request directly. The download starts
     * immediately only when access is already granted.
     */
    public void checkStoragePermissionAndDownload(String url, String fileType, String fileName) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60,50,0, 0);

                builder.setCustomTitle(titleView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Maplewood Hub storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // Request code 102 is the one onRequestPermissionsResult handles to resume
                        // the pending download.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else if (sharedPreferences.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView titleView = new TextView(getActivity());
                titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                titleView.setTextSize(18);
                titleView.setPadding(60,50,0, 0);

                builder.setCustomTitle(titleView);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Maplewood Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Started for result with code 103 so onActivityResult can re-check the
                        // permission on return and start the pending download.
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
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }
            // Runs on every not-granted path and records that access has been asked for; a later
            // call that gets no rationale then falls into the app-settings dialog instead of
            // requesting again. commit() writes synchronously.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // With access already granted the download starts at once; the caller stores
            // attachmentUrl, attachmentType and attachmentName afterwards, which only matters for
            // the permission paths.
            downloadFile(url, fileType, fileName);
            CommonUtilities.isMenuOpen = true;
        }
    }


    /***************************************** Pvt Functions *************************************/

    private void loadInvoice() {
        // The task runs only when the network is available and the device check passes; either
        // failure dismisses the shared progress dialog and shows a warning without loading
        // anything.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {

                // Cleared before each load so reloading does not append a second copy of every
                // attachment.
                attachments.clear();
                // The action picked here also decides, in onPostExecute, whether the SQL panel or
                // the standard panel gets filled.
                if (accountingSoftwareType.equals("SQL_ACC")) {
                    new InvoiceDetailsFragment.InvoiceLoadTask(invoiceSqlAction, token, invoiceId).execute();
                }else {
                    new InvoiceDetailsFragment.InvoiceLoadTask(invoiceAction, token, invoiceId).execute();
                }
                // Reset as soon as the task has been started, without waiting for its result.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String warning = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), warning,  false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String warning = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), warning,  false);
        }
    }

    /**
     * Skips empty values; the name is the text after the last '/', so "docs/2/bill.pdf" gives
     * "bill.pdf" and type "pdf", and a value without '/' is used whole because lastIndexOf returns
     * -1 and the substring starts at 0. Runs on the load task's background thread.
     */
    private void addAttachment(String fileUrl) {
        if (!fileUrl.isEmpty()) {
            fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length());
            fileType = getFileExtension(fileName);
            HashMap<String, Object> file = new HashMap<>();
            file.put("fileUrl", fileUrl);
            file.put("fileName", fileName);
            file.put("fileType", fileType);

            attachments.add(file);
        }
    }

    private void downloadFile(String url, final String type, final String name) {
        // Builds the target path in the public Downloads folder as name plus "." plus type;
        // DownloadManager below is given the same relative file name.
        final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + name + "." + type;
        File file = new File(destination);

        try {
            // Non-cancelable horizontal dialog with a 0 to 100 range, so the user waits until the
            // polling thread sees the download succeed.
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            downloadDialog.setProgress(0);

            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try{
                        final boolean[] isDownloading = {true};

                        // Creates the public Downloads folder if it is absent before the request
                        // points DownloadManager at it.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                        DownloadManager mgr = (DownloadManager) (getActivity().getApplication()).getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only spaces are encoded as %20 so URLs whose file names contain spaces
                        // still parse; other characters pass through as given.
                        Uri downloadUri = Uri.parse(url.replace(" ", "%20"));
                        // The file is saved under Downloads with the name "name.type", and the
                        // system notification stays visible during the download and after it
                        // completes.
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                                .setTitle(name + "." + type)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name + "." + type)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // The id returned by enqueue is the filter for every status query in the
                        // loop below.
                        final long downloadId = mgr.enqueue(request);

                        // Poll the download until it reports success, updating the progress dialog
                        while (isDownloading[0]) {
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadId);

                            Cursor cursor = mgr.query(q);
                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Only STATUS_SUCCESSFUL ends the loop and dismisses the dialog; any
                            // other status keeps polling.
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                isDownloading[0] = false;
                                downloadDialog.dismiss();
                            }

                            // Multiplying by 100L makes the arithmetic long, so 30,000,000 bytes
                            // times 100 cannot overflow int; for example 512 of 2,048 bytes gives
                            // 51,200 / 2,048 = 25 percent, which is posted to the main thread
                            // because the dialog is a UI object.
                            final int dl_progress = (int) ((bytes_downloaded * 100l) / bytes_total);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.setProgress(dl_progress);
                                }
                            });
                            // Closed on every pass so each iteration's fresh query does not leave
                            // earlier cursors open.
                            cursor.close();
                        }
                    } catch (Exception ex) {

                    }
                }
            };
            // Polling runs on its own thread so the main thread stays free; the outer catch only
            // covers dialog setup and starting the thread, since errors in the loop are caught
            // inside run().
            thread.start();
        }catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 102 is handled; a grant resumes the download of the stored attachment,
        // a refusal that still allows a rationale shows a dialog that can ask again with the same
        // code, and any other refusal shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102: {
                // Permission granted: start the pending download
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(attachmentUrl, attachmentType, attachmentName);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    TextView titleView = new TextView(getActivity());
                    titleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    titleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    titleView.setTextSize(18);
                    titleView.setPadding(60,50,0, 0);

                    builder.setCustomTitle(titleView);
                    builder.setMessage("This lets Maplewood Hub store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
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
        }
    }

    /**
     * Returns the text after the last '.', so "report.final.pdf" gives "pdf"; a name without a
     * dot, or one ending in a dot, gives "".
     */
    private String getFileExtension(String fileName) {
        String extension = "";

        int i = fileName.lastIndexOf('.');
        if (i >= 0) {
            extension = fileName.substring(i+1);
        }
        return extension;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 103 marks a return from the app settings screen, which reports nothing about
        // permissions, so access is checked again directly before resuming the download.
        super.onActivityResult(requestCode, resultCode, data);

        //Check if result comes from the correct activity
        if (requestCode == 103) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: start the pending download
                downloadFile(attachmentUrl, attachmentType, attachmentName);
            }
        }
    }


    /***************************************** Attachment Adapter *************************************/

    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>{
        /**
         * The constructor replaces this empty list with the reference it is given, so the adapter
         * shows the fragment's attachments list itself.
         */
        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, Object>> attachmentList) {
            this.attachments = attachmentList;
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_invoice_details_attachment, viewGroup, false);

            return new AttachmentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder viewHolder, int position) {

            // Each row is a map with fileUrl, fileName and fileType, as built by addAttachment.
            HashMap<String, Object> attachment = attachments.get(position);

            Log.d("InvoiceDetailsFragment", "data " + position + ": " + attachment.toString());

            final String fileUrl = (String) attachment.get("fileUrl");
            final String fileName = (String) attachment.get("fileName");
            final String fileType = (String) attachment.get("fileType");

            // Icons are picked by extension ignoring case: png, jpg and jpeg share the image icon,
            // avi, flv, wmv, mov and mp4 share the video icon, and any unlisted extension,
            // including an empty one, gets the generic icon.
            if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_doc);
            } else if (fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_excel);
            } else if (fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_ppt);
            } else if (fileType.equalsIgnoreCase("pdf")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_pdf);
            } else if (fileType.equalsIgnoreCase("txt")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_txt);
            } else if (fileType.equalsIgnoreCase("png")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_image);
            } else if (fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_image);
            } else if (fileType.equalsIgnoreCase("avi")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("flv")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("wmv")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("mov")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_video);
            } else if (fileType.equalsIgnoreCase("mp4")) {
                viewHolder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                viewHolder.photoView.setImageResource(R.drawable.resources_other);
            }

            viewHolder.fileNameText.setText(fileName);

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Office files, pdf, txt and any unlisted type go through the permission and
                    // download path, while images and videos open in the media viewer; the
                    // pending-file fields are set after the call, and the permission callbacks
                    // that read them arrive later.
                    if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx") || fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")
                            || fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx") || fileType.equalsIgnoreCase("pdf") || fileType.equalsIgnoreCase("txt")) {
                        checkStoragePermissionAndDownload(fileUrl, fileType, fileName);
                        attachmentUrl = fileUrl;
                        attachmentType = fileType;
                        attachmentName = fileName;
                    } else if (fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg")) {
                        openMediaViewer(fileUrl, fileType, fileName, "image");
                    } else if (fileType.equalsIgnoreCase("avi") || fileType.equalsIgnoreCase("flv") || fileType.equalsIgnoreCase("wmv") || fileType.equalsIgnoreCase("mov") || fileType.equalsIgnoreCase("mp4")) {
                        openMediaViewer(fileUrl, fileType, fileName, "video");
                    } else {
                        checkStoragePermissionAndDownload(fileUrl, fileType, fileName);
                        attachmentUrl = fileUrl;
                        attachmentType = fileType;
                        attachmentName = fileName;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView photoView;
            TextView fileNameText;

            public AttachmentViewHolder(View itemView) {
                super(itemView);

                container = itemView.findViewById(R.id.ll_attachment);
                photoView = itemView.findViewById(R.id.iv_photo);
                fileNameText = itemView.findViewById(R.id.tv_file_name);
            }
        }
    }

    /********************************** Payment Adapter ************************************/

    public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder>{
        private ArrayList<PaymentRecord> items = new ArrayList<>();

        /**
         * Stores the list reference it is given, so the payment type rewrite in onBindViewHolder
         * changes those PaymentRecord objects.
         */
        public PaymentAdapter(ArrayList<PaymentRecord> paymentList) {
            items = paymentList;
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_single_payment_in_invoice_details, viewGroup, false);

            return new PaymentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PaymentViewHolder viewHolder, int position) {

            // Replaces the stored code on the PaymentRecord with a localized label: "GHL-oth" and
            // "GHL-inv" map to the gateway label, and CASH, CHEQUE and BANKTRANSFER map to their
            // own labels; other codes show as received. Since the record is changed in place,
            // later rebinds see the label, not the code.
            if (items.get(position).getPaymentType().equalsIgnoreCase("GHL-oth") || items.get(position).getPaymentType().equalsIgnoreCase("GHL-inv")) {
                items.get(position).setPaymentType(getResources().getString(R.string.txt_ghl_gateway));
            } else if (items.get(position).getPaymentType().equalsIgnoreCase("CASH")) {
                items.get(position).setPaymentType(getResources().getString(R.string.txt_cash));
            } else if (items.get(position).getPaymentType().equalsIgnoreCase("CHEQUE")) {
                items.get(position).setPaymentType(getResources().getString(R.string.txt_cheque));
            } else if (items.get(position).getPaymentType().equalsIgnoreCase("BANKTRANSFER")) {
                items.get(position).setPaymentType(getResources().getString(R.string.txt_bank_transfer));
            }

            // Date, reference and amount are shown exactly as the record holds them, with no
            // formatting.
            viewHolder.dateTimeText.setText(items.get(position).getDate());
            viewHolder.paymentModeText.setText(items.get(position).getPaymentType());
            viewHolder.referenceNoText.setText(items.get(position).getReference());
            viewHolder.amountPaidText.setText(items.get(position).getPaymentAmount());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class PaymentViewHolder extends RecyclerView.ViewHolder {
            TextView dateTimeText, paymentModeText, referenceNoText, amountPaidText;

            public PaymentViewHolder(View itemView) {
                super(itemView);

                dateTimeText = itemView.findViewById(R.id.tv_date_time);
                paymentModeText = itemView.findViewById(R.id.tv_payment_mode);
                referenceNoText = itemView.findViewById(R.id.tv_reference_no);
                amountPaidText = itemView.findViewById(R.id.tv_amount_paid);
            }
        }
    }

    /********************************* Asynctask to Load Invoice *************************************/

    private class InvoiceLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The action, token and id are fixed when the task is created; the action is compared
         * again in onPostExecute to choose the panel.
         */
        private final String action, token, invoiceId;
        WebServiceClient apiClient = new WebServiceClient();

        InvoiceLoadTask(String action, String token, String invoiceId) {
            this.action = action;
            this.token = token;
            this.invoiceId = invoiceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends three string parameters: sAction (the invoice or SQL action), sToken and
            // iInvoiceId.
            requestParams = new MultipartParams();

            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iInvoiceId", invoiceId);

            response = apiClient.send(requestParams);

            // Both entries go through toString() before parsing, so the client may store them as
            // any object type.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Each data element becomes a UtilityBill and contributes up to five
                    // attachments from getFile1 to getFile5, with empty ones skipped by
                    // addAttachment; a JSONException stops the loop, keeping whatever was parsed
                    // before it.
                    dataArray = new JSONArray(response.get("data").toString());

                    for (int index=0; index<dataArray.length(); index++) {
                        JSONObject object = dataArray.getJSONObject(index);
                        invoice = new UtilityBill(object);

                        addAttachment(invoice.getFile1());
                        addAttachment(invoice.getFile2());
                        addAttachment(invoice.getFile3());
                        addAttachment(invoice.getFile4());
                        addAttachment(invoice.getFile5());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InvoiceDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("InvoiceDetailsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request; the custom content view is set after
            // show() so it replaces the layout the dialog installs when first shown, and the
            // transparent window leaves only that indicator visible.
            super.onPreExecute();

            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed on every outcome, but views are filled only when success is
            // true; a failed response leaves the layout untouched with nothing shown to the user.
            loadingDialog.dismiss();

            Log.d("InvoiceDetailsFragment", "status: " + String.valueOf(success));

            if (success) {
                try {

                    // SQL_ACC shows five values in its own panel; the standard path below relabels
                    // the shared rows according to the invoice's template type.
                    if (action.equals(invoiceSqlAction)) {
                        invoiceSqlContents.setVisibility(View.VISIBLE);
                        invoiceDateSql.setText(invoice.getInvoiceDate());
                        invoiceNoSql.setText(invoice.getInvoiceNo());
                        accountCode.setText(invoice.getAccountCode());
                        amount.setText(invoice.getInvoiceAmount());
                        totalOutstanding.setText(invoice.getBalance());
                    } else {
                        // ELECTRICITY reuses the generic rows for meter type, current and previous
                        // reading, consumption, power factor and consumption charges, and reveals
                        // the four extra rows for ICPT, feed-in tariff, power factor surcharge and
                        // payable amount.
                        if (invoice.getTemplateType().equalsIgnoreCase("ELECTRICITY")) {
                            invoiceDetailsContents.setVisibility(View.VISIBLE);
                            invoiceDate.setText(invoice.getInvoiceDate());
                            invoiceNo.setText(invoice.getInvoiceNo());
                            descriptionValue.setText(invoice.getDescription());
                            debtorAccountLabel.setText(getResources().getString(R.string.txt_meter_type));
                            debtorAccount.setText(invoice.getMeterType());
                            dueDateLabel.setText(getResources().getString(R.string.txt_current_reading));
                            dueDate.setText(invoice.getCurrentReading());
                            billingItemLabel.setText(getResources().getString(R.string.txt_previous_reading));
                            billingItem.setText(invoice.getPreviousReading());
                            principleAmountLabel.setText(getResources().getString(R.string.txt_consumption));
                            principleAmountValue.setText(invoice.getConsumption());
                            invoiceAmountLabel.setText(getResources().getString(R.string.txt_power_factor));
                            invoiceAmountValue.setText(invoice.getPowerFactor());
                            balanceAmountLabel.setText(getResources().getString(R.string.txt_consumption_charges));
                            balanceAmountValue.setText(invoice.getConsumptionCharges());
                            icptLabel.setText(getResources().getString(R.string.txt_ICPT_charges));
                            icptLabel.setVisibility(View.VISIBLE);
                            icptValue.setText(invoice.getICPTCharges());
                            icptValue.setVisibility(View.VISIBLE);
                            tariffLabel.setText(getResources().getString(R.string.txt_feed_in_tariff));
                            tariffLabel.setVisibility(View.VISIBLE);
                            tariffValue.setText(invoice.getTariffAmount());
                            tariffValue.setVisibility(View.VISIBLE);
                            surchargeLabel.setText(getResources().getString(R.string.txt_power_factor_surcharge));
                            surchargeLabel.setVisibility(View.VISIBLE);
                            surchargeValue.setText(invoice.getPowerFactorCharges());
                            surchargeValue.setVisibility(View.VISIBLE);
                            payableAmountLabel.setText(getResources().getString(R.string.txt_payable_amount));
                            payableAmountLabel.setVisibility(View.VISIBLE);
                            payableAmountValue.setText(invoice.getPayableAmount());
                            payableAmountValue.setVisibility(View.VISIBLE);
                        } else if (invoice.getTemplateType().equalsIgnoreCase("WATER")) {
                            // WATER puts debtor name and account, meter serial, previous and
                            // current readings with their dates, usage, description, due date and
                            // billed amount into the same rows, again revealing the four extra
                            // rows.
                            invoiceDetailsContents.setVisibility(View.VISIBLE);
                            invoiceDate.setText(invoice.getInvoiceDate());
                            invoiceNo.setText(invoice.getInvoiceNo());
                            descriptionLabel.setText(getResources().getString(R.string.txt_debtor));
                            descriptionValue.setText(invoice.getDebtorName());
                            debtorAccountLabel.setText(getResources().getString(R.string.txt_debtor_account));
                            debtorAccount.setText(invoice.getDebtorAccount());
                            dueDateLabel.setText(getResources().getString(R.string.txt_meter_serial_no));
                            dueDate.setText(invoice.getMeterType());
                            billingItemLabel.setText(getResources().getString(R.string.txt_previous_reading));
                            billingItem.setText(invoice.getWaterPreviousReading());
                            principleAmountLabel.setText(getResources().getString(R.string.txt_previous_billing_date));
                            principleAmountValue.setText(invoice.getWaterPreviousReadingDate());
                            invoiceAmountLabel.setText(getResources().getString(R.string.txt_current_reading));
                            invoiceAmountValue.setText(invoice.getWaterCurrentReading());
                            balanceAmountLabel.setText(getResources().getString(R.string.txt_meter_usage));
                            balanceAmountValue.setText(invoice.getWaterUsageAmount());
                            icptLabel.setText(getResources().getString(R.string.txt_current_reading_date));
                            icptLabel.setVisibility(View.VISIBLE);
                            icptValue.setText(invoice.getWaterCurrentReadingDate());
                            icptValue.setVisibility(View.VISIBLE);
                            tariffLabel.setText(getResources().getString(R.string.txt_description));
                            tariffLabel.setVisibility(View.VISIBLE);
                            tariffValue.setText(invoice.getDescription());
                            tariffValue.setVisibility(View.VISIBLE);
                            surchargeLabel.setText(getResources().getString(R.string.txt_due_date));
                            surchargeLabel.setVisibility(View.VISIBLE);
                            surchargeValue.setText(invoice.getDueDate());
                            surchargeValue.setVisibility(View.VISIBLE);
                            payableAmountLabel.setText(getResources().getString(R.string.txt_billed_amount));
                            payableAmountLabel.setVisibility(View.VISIBLE);
                            payableAmountValue.setText(invoice.getMaintBilledAmount());
                            payableAmountValue.setVisibility(View.VISIBLE);
                        } else {
                            // Every other template keeps the labels from the layout and leaves the
                            // four extra rows hidden unless earlier code showed them; MAINT only
                            // relabels the two amount rows as billing amount and paid amount.
                            invoiceDetailsContents.setVisibility(View.VISIBLE);
                            invoiceDate.setText(invoice.getInvoiceDate());
                            invoiceNo.setText(invoice.getInvoiceNo());
                            descriptionValue.setText(invoice.getDescription());
                            debtorAccount.setText(invoice.getDebtorAccount());
                            dueDate.setText(invoice.getDueDate());
                            billingItem.setText(invoice.getBillingItem());

                            if (invoice.getTemplateType().equalsIgnoreCase("MAINT")) {
                                principleAmountValue.setText(invoice.getMaintBilledAmount());
                                principleAmountLabel.setText(getResources().getString(R.string.txt_billing_amount));
                                invoiceAmountValue.setText(invoice.getMaintPaidAmount());
                                invoiceAmountLabel.setText(getResources().getString(R.string.txt_paid_amount));
                            } else {
                                principleAmountValue.setText(invoice.getPrincipleAmount());
                                invoiceAmountValue.setText(invoice.getInvoiceAmount());
                            }
                            balanceAmountValue.setText(invoice.getBalance());
                        }
                    }

                    // Attachments appear in a five-column grid, and the whole attachment section
                    // is hidden when the load produced none.
                    if (attachments.size() > 0) {
                        attachmentContainer.setVisibility(View.VISIBLE);

                        attachmentLayoutManager = new GridLayoutManager(getActivity(), 5);
                        attachmentList.setLayoutManager(attachmentLayoutManager);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    } else {
                        attachmentContainer.setVisibility(View.GONE);
                    }

                    // The payment section, header and contents, shows only when the displayed
                    // invoice has at least one payment, and then lists them vertically.
                    if (invoice.getPayments().size() > 0) {
                        paymentTitle.setVisibility(View.VISIBLE);
                        paymentContents.setVisibility(View.VISIBLE);

                        paymentLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                        paymentList.setLayoutManager(paymentLayoutManager);
                        paymentAdapter = new PaymentAdapter(invoice.getPayments());
                        paymentAdapter.notifyDataSetChanged();
                        paymentList.setAdapter(paymentAdapter);
                    } else {
                        paymentTitle.setVisibility(View.GONE);
                        paymentContents.setVisibility(View.GONE);
                    }

                    // The "Make Payment" button is only offered when enablePayment is "Y"

                    if (enablePayment.equalsIgnoreCase("Y")) {
                        // With enablePayment "Y": terminated use on a non-Pending invoice hides
                        // the button; Pending shows it only when subscribed is "Y", whatever the
                        // terminate flag; Paid hides it; any other status leaves it as the layout
                        // set it. For example, terminate true, status "Pending", subscribed "Y"
                        // gives a visible button.
                        if (preferences.isTerminateUse() && !invoiceStatus.equalsIgnoreCase("Pending")) {
                            makePaymentButton.setVisibility(View.GONE);
                            makePaymentButton.setEnabled(false);
                        } else if (invoiceStatus.equalsIgnoreCase("Pending")) {
                            if (subscribed.equalsIgnoreCase("Y")) {
                                makePaymentButton.setVisibility(View.VISIBLE);
                            } else {
                                makePaymentButton.setVisibility(View.GONE);
                                makePaymentButton.setEnabled(false);
                            }
                        } else if (invoiceStatus.equalsIgnoreCase("Paid")) {
                            makePaymentButton.setVisibility(View.GONE);
                            makePaymentButton.setEnabled(false);
                        }
                    } else {
                        makePaymentButton.setVisibility(View.GONE);
                        makePaymentButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
