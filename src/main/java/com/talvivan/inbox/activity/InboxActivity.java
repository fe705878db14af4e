/*
 * Runs the main inbox screen: it loads requests for the folder or entity row picked in the
 * navigation drawer, lists them 50 per page, filters them by search text, and lets the user check
 * requests to approve, reject or sign. Each Notification carries the selection state in two flags:
 * approved marks it checked and signed marks selection mode. The id getters read these flags back
 * from messages. Signing starts in chooseSignMethod and ends in a sign call plus, unless
 * onlySigning, an approve call for the checked approvable ids. Server version checks choose
 * between current and legacy endpoints, and each successful action reloads the list and the drawer
 * counts.
 */
package com.talvivan.inbox.activity;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.talvivan.inbox.TalviVanActivity;
import com.talvivan.inbox.api.InboxApiClient;
import com.talvivan.inbox.model.dto.EntityCount;
import com.talvivan.inbox.model.dto.InboxCounts;
import com.talvivan.inbox.model.enums.CertificateMode;
import com.talvivan.inbox.model.enums.SignatureMethod;
import com.talvivan.inbox.model.ActionReason;
import com.talvivan.inbox.model.CosignCertificate;
import app.signing.model.certificate.CertificateInfo;
import app.store.StringUtils;
import app.store.listener.EventListener;
import f.h.signing.facade.SignFacade;
import com.talvivan.inbox.model.DigitalSignatureRequest;
import com.talvivan.inbox.model.Notification;
import com.talvivan.inbox.model.OperationCode;
import com.talvivan.inbox.model.Settings;
import com.talvivan.inbox.model.SignRequest;
import com.talvivan.inbox.model.SignatureRequest;
import com.talvivan.inbox.model.TemporalRequest;
import com.talvivan.inbox.model.UrlResponse;
import com.talvivan.inbox.model.User;
import com.talvivan.inbox.model.UserEntity;
import com.talvivan.inbox.dialog.BaseOtpDialog;
import com.talvivan.inbox.dialog.CanBaseDialog;
import com.talvivan.inbox.dialog.CanDialog;
import com.talvivan.inbox.dialog.CertificateSelectionDialogBase;
import com.talvivan.inbox.dialog.CosignDialog;
import com.talvivan.inbox.dialog.CosignDialogFragment;
import com.talvivan.inbox.dialog.CosignSelectDialog;
import com.talvivan.inbox.dialog.CosignSelectDialogFragment;
import com.talvivan.inbox.dialog.CustomDialog;
import com.talvivan.inbox.dialog.RejectBaseDialog;
import com.talvivan.inbox.dialog.RejectDialog;
import com.talvivan.inbox.dialog.SignTypeDialog;
import com.talvivan.inbox.dialog.SignTypeDialogBase;
import com.talvivan.inbox.dialog.SmsOtpDialog;
import com.talvivan.inbox.adapter.DrawerAdapter;
import com.talvivan.inbox.adapter.ListItem;
import com.talvivan.inbox.firebase.model.PushMessage;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.inbox.signe.R;
import com.talvivan.inbox.utils.AppPreferences;
import com.talvivan.inbox.utils.InboxHelper;
import com.talvivan.inbox.utils.NoPaddingCardView;
import com.talvivan.inbox.utils.ThemeHelper;
import com.talvivan.inbox.utils.menu.InboxFolder;
import com.talvivan.inbox.view.MessageView;
import io.nlopez.smartadapters.adapters.BaseAdapter;
import io.nlopez.smartadapters.adapters.ViewEventListener;
import com.talvivan.inbox.view.search.SearchViewStyler;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Overrides the NfcSignActivity hooks loadCardReader, signWithTag, handleTag,
 * buildCertificateFilter and buildDialogConfig so the shared certificate and NFC signing flow acts
 * on the messages checked in this list.
 */
public class InboxActivity extends NfcSignActivity {

    // Result of a previous operation, shown as a toast when the views are set up
    boolean signedOk = false;
    /**
     * Tested after signedOk in setupViews, so only one of the three toasts appears even when
     * several flags are true.
     */
    boolean rejectedOk = false;
    boolean approvedOk = false;
    /**
     * CAN typed in the card dialog. It stays null until the user submits and goes back to null on
     * cancel, and handleTag ignores tags while it is null.
     */
    private String smartcardPin;
    /**
     * Dialog that asks for the CAN and then waits for the card; handleTag checks its waiting state
     * before it reacts to a tag.
     */
    private CanBaseDialog smartcardDialog;

    /**
     * Push notification that opened the activity
     */
    PushMessage pendingNotification;
    /**
     * Drawer index to restore. When it is non-null, buildDrawerItems uses it instead of the
     * position derived from pendingNotification.
     */
    Integer savedPosition;

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    SwipeRefreshLayout messagesRefreshLayout;
    RelativeLayout contentLayout;
    SwipeRefreshLayout emptyRefreshLayout;
    RelativeLayout emptyLayout;
    ListView messageListView;
    /**
     * Bar shown while at least one message is checked; onBackPressed reads its visibility to tell
     * whether selection mode is active.
     */
    NoPaddingCardView selectionCard;
    /**
     * Its label is set by updateActionButtonText to approve, sign, or sign and approve;
     * onActionButtonClicked hands the press to approveSelected.
     */
    Button actionButton;

    /**
     * Footer row added to the list only when the last load filled whole pages of 50; clicking it
     * calls loadMore.
     */
    private TextView loadMoreView;

    /**
     * True while the search query has at least three characters; selectAll then works on
     * filteredMessages instead of the full list.
     */
    private boolean searching = false;
    /**
     * Number of 50-item pages loaded so far. fetchMessages requests page * 50 items in one call,
     * so a refresh at page 3 reloads 150 items. Picking a drawer row resets it to 1.
     */
    private int page = 1;
    /**
     * Full list of the current folder, replaced by fetchMessages and extended by
     * onMoreMessagesLoaded. The selection flags read by the id getters live on its items.
     */
    private List<Notification> messages;
    /**
     * Items of messages that match the current search. It holds the same Notification objects, so
     * a flag set through this list also shows in messages.
     */
    private ArrayList<Notification> filteredMessages;
    private BaseAdapter<Notification, MessageView> messageAdapter;
    private ViewEventListener<Notification> messageClickListener;
    /**
     * Index into drawerItems of the chosen folder or entity row; getSelectedDrawerItem reads it
     * and every server call takes its entity id from that row.
     */
    int selectedIndex = 0;
    private SearchView searchView;
    private MenuItem searchItem;
    private DrawerAdapter drawerAdapter;
    private List<ListItem> drawerItems;
    private RejectBaseDialog rejectDialog;
    private SignTypeDialogBase approvalDialog;
    /**
     * Reasons from the last loadRejectReasonsList call; each new reject dialog is built with them
     * and then receives the fresh list through setRejectReasons.
     */
    private ArrayList<ActionReason> rejectReasons = new ArrayList<>();
    /**
     * Checkable select-all menu item. It is null outside the inbox rows, so every use checks for
     * null first.
     */
    private MenuItem selectAllItem;
    /**
     * The onlySigning flag of the sign flow in progress. It is kept in a field because the
     * certificate dialog callbacks in buildDialogConfig need it and get no such parameter.
     */
    boolean cardSigning;

    /**
     * Opens the CAN dialog prefilled with the last saved CAN. Submitting stores the CAN both in
     * smartcardPin, which handleTag needs before it acts on a tag, and in AppPreferences for the
     * next time; cancelling clears smartcardPin.
     */
    @Override
    protected void loadCardReader() {
        String previousCan = AppPreferences.getInstance().getLastCan(getApplicationContext());
        CanDialog.Builder builder = CanDialog.newBuilder();
        builder.withPreviousCan(previousCan);
        smartcardDialog = builder.build();
        smartcardDialog.setListener(new CanBaseDialog.CanListener() {
            @Override
            public void onCanCancelled() {
                smartcardPin = null;
            }

            @Override
            public void onCanSubmitted(String can) {
                smartcardPin = can;
                AppPreferences.getInstance().saveLastCan(InboxActivity.this.getApplicationContext(), smartcardPin);
            }
        });
        showFragment(smartcardDialog);
    }

    /**
     * Hands the tag and CAN to SignFacade.writeNfcCard, then lists the provider certificates and
     * keeps only those InboxHelper accepts for signatures. It closes the progress dialog and
     * offers the remaining certificates in NFC mode; the selection callback comes from
     * buildDialogConfig.
     */
    @Override
    public void signWithTag(Tag tag, String can) {
        SignFacade.writeNfcCard(this, tag, can);
        List<CertificateInfo> certificates = SignFacade.listProviderCertificates(this);
        List<CertificateInfo> filteredCertificates = InboxHelper.getInstance().filterByMode(certificates, InboxHelper.OperationType.SIGNATURE);
        dismissDialog();
        showCertificates(filteredCertificates, SignMode.NFC);
    }

    @Override
    public void handleTag(Tag tag) {
        // Only reacts while the CAN dialog is waiting for a card and a CAN was entered
        if (smartcardDialog != null && smartcardDialog.isWaiting() && smartcardPin != null) {
            // The dialog is dismissed and marked not waiting before signing, so the condition
            // above fails for a second tap of the card.
            smartcardDialog.dismiss();
            smartcardDialog.setWaiting(false);
            // The tag is kept in the inherited field before signWithTag uses it.
            this.tag = tag;
            showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_smartcard_load));
            signWithTag(this.tag, smartcardPin);
        }
    }

    /**
     * Wires the screen once the views exist. Refresh handlers, the click listener and the
     * load-more footer come first because loadMessages and showMessages use them. The drawer comes
     * next, since it sets selectedIndex before the first load reads getSelectedDrawerItem. After
     * that come the outcome toast and, for a launch from a push message, the detail of that
     * message.
     */
    public void setupViews() {
        setSupportActionBar(toolbar);
        setupRefresh();
        createMessageClickListener();
        // Inflated without a parent because it is later attached to the list as a footer view.
        loadMoreView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_load_more_item, null, false);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // Load settings first
        Settings settings = AppPreferences.getInstance().getSettings(this);
        User user = AppPreferences.getInstance().getUser(this);

        setupDrawer(settings, user);
        // First load uses page 1, the field's initial value.
        loadMessages(getSelectedDrawerItem(), page);
        loadMessageCounts();
        if (signedOk) {
            showSuccessToast(getString(R.string.inbox_sign_signed));
        } else if (rejectedOk) {
            showSuccessToast(getString(R.string.inbox_reject_successfully_rejected));
        } else if (approvedOk) {
            showSuccessToast(getString(R.string.inbox_sign_approval));
        }
        // A push message opens its detail only when entity, folder and message ids are all
        // present; otherwise only the list is shown.
        if (pendingNotification != null) {
            final Long entityId = pendingNotification.getEntityId();
            final String folder = pendingNotification.getFolder();
            final Long messageId = pendingNotification.getMessageId();
            if (entityId != null && folder != null && messageId != null) {
                // selectedIndex here is the row that buildDrawerItems picked from savedPosition or
                // from the notification.
                openDetail(entityId, folder, selectedIndex, messageId);
            }
        }
        // Tune main theme colors
        actionButton.setTextColor(ThemeHelper.getInstance(getApplicationContext()).getPrimaryColor());
        tintNavigationIcon(toolbar);
    }

    /**
     * Builds the navigation drawer: a toggle tinted with the accent color, the folder and entity
     * rows in a RecyclerView on the primary color, and a header with logo, user name, email and a
     * logout button. Picking a row moves the single selected flag to it, resets paging and reloads
     * the list and counts.
     */
    private void setupDrawer(Settings settings, User user) {

        // Setup drawer toggle
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.inbox_menu_side_open, R.string.inbox_menu_side_close) {
        };
        ThemeHelper themeHelper = ThemeHelper.getInstance(getApplicationContext());

        int primaryColor = themeHelper.getPrimaryColor();
        int accentColor = themeHelper.getAccentColor();

        Drawable scaledLogoDrawable = themeHelper.getLogoDrawable();

        // Color top left menu button
        drawerToggle.getDrawerArrowDrawable().setColor(accentColor);
        drawerLayout.addDrawerListener(drawerToggle);

        // Brings the toggle icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();

        // Build drawer
        boolean inboxByEntitiesEnabled = settings.isInboxByEntitiesEnabled();
        // True only when the setting is on, the user has an entity list and it holds more than one
        // entity.
        boolean hasMultipleEntities = inboxByEntitiesEnabled
                && user.getEntities() != null
                && user.getEntities().size() > 1;

        drawerItems = buildDrawerItems(user, hasMultipleEntities);
        drawerAdapter = new DrawerAdapter(drawerItems, hasMultipleEntities, new DrawerAdapter.DrawerItemClickListener() {
            @Override
            public void onItemClicked(ListItem item) {
                // The clicked row's index becomes selectedIndex and is the only row left with its
                // selected flag set.
                int index = drawerItems.indexOf(item);
                for (ListItem drawItem : drawerItems) {
                    drawItem.setSelected(false);
                }
                drawerItems.get(index).setSelected(true);
                drawerAdapter.notifyDataSetChanged();
                // Paging restarts at 1 because the new row has its own list.
                page = 1;
                selectedIndex = index;
                drawerLayout.closeDrawer(Gravity.LEFT);
                // Rebuilds the options menu so onCreateOptionsMenu can show or drop the select-all
                // item for the new row.
                invalidateOptionsMenu();
                loadMessages(getSelectedDrawerItem(), page);
                loadMessageCounts();
            }
        });
        RecyclerView drawerNavigationRecyclerView = findViewById(R.id.drawer_navigation_recycler_view);
        drawerNavigationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        drawerNavigationRecyclerView.setItemAnimator(new DefaultItemAnimator());
        drawerNavigationRecyclerView.setAdapter(drawerAdapter);
        ((FrameLayout) findViewById(R.id.drawer_navigation_recycler_framelayout)).setBackgroundColor(primaryColor);

        // Header
        NavigationView navigationView = findViewById(R.id.drawer_nav_view);
        View headerView = LayoutInflater.from(this).inflate(R.layout.view_drawer_header, null);
        // Logo
        ((ImageView) headerView.findViewById(R.id.drawer_header_logo)).setImageDrawable(scaledLogoDrawable);
        // Name
        TextView userNameTextView = headerView.findViewById(R.id.drawer_header_user_name);
        userNameTextView.setText(AppPreferences.getInstance().getUserName(this));
        userNameTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.top_left_menu_text));
        // Email
        TextView userEmailTextView = headerView.findViewById(R.id.drawer_header_user_email);
        // The email comes from the stored user, the same source the OTP mail check in
        // chooseSignMethod uses.
        userEmailTextView.setText(AppPreferences.getInstance().getUser(this).getEmail());
        userEmailTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.top_left_menu_text));
        // Exit button
        ImageButton exitButton = headerView.findViewById(R.id.drawer_header_exit_btn);
        exitButton.setColorFilter(primaryColor);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        exitButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
        headerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.top_left_menu_background));
        navigationView.addHeaderView(headerView);
    }

    /**
     * Returns one row per InboxFolder in enum order. When entities are enabled it inserts one row
     * per entity, sorted by name, right after the inbox row. Each entity row carries its entity id
     * and the inbox key as subtitle, so it loads the inbox for that entity only. Selection starts
     * at 0, moves to 1 when entity rows are added, and is then overridden by savedPosition or the
     * push notification. Example with INBOX first and entities B and A: the rows start INBOX, A, B
     * and A is selected.
     */
    private List<ListItem> buildDrawerItems(User user, boolean entitiesEnabled) {
        selectedIndex = 0;
        List<UserEntity> entities = null;
        if (entitiesEnabled) {
            entities = user.getEntities();
            // Sorts the list returned by getEntities in place, comparing entity names with
            // String.compareTo, so the order is case-sensitive.
            Collections.sort(entities, new Comparator<UserEntity>() {
                @Override
                public int compare(UserEntity lhs, UserEntity rhs) {
                    return lhs.getEntityName().compareTo(rhs.getEntityName());
                }
            });
        }
        List<ListItem> listItems = new ArrayList<>();
        int counter = 0;
        //Add legacy elements first
        for (int i = 0; i < InboxFolder.values().length; i++) {
            ListItem listItem = new ListItem();
            InboxFolder item = InboxFolder.values()[i];
            listItem.setType(item.getIcon());
            listItem.setSubtitle(item.getKey());
            listItem.setName(item.getLabel(getApplicationContext()));
            // counter is 0 until the entity loop runs; it then holds the last entity index j. With
            // two entities, counter becomes 1 and the folder at i = 1 gets position 2.
            listItem.setPosition(i + counter);
            listItems.add(listItem);
            if (entitiesEnabled && item == InboxFolder.INBOX) {
                // With a single entity, the inbox row itself takes that entity's id and no entity
                // rows are added.
                if (entities.size() == 1) {
                    listItem.setId(entities.get(0).getEntityId());
                } else {
                    // Index 1 is the row right after the inbox row when INBOX is the first folder,
                    // that is, the first entity.
                    selectedIndex = 1;
                    for (int j = 0; j < entities.size(); j++) {
                        UserEntity userEntity = entities.get(j);
                        ListItem entityItem = new ListItem();
                        entityItem.setName(userEntity.getEntityName());
                        entityItem.setId(userEntity.getEntityId());
                        entityItem.setSubtitle(InboxFolder.INBOX.getKey());
                        // Entity rows number their positions from 0 in name order.
                        entityItem.setPosition(j);
                        listItems.add(entityItem);
                        counter = j;
                    }
                }
            }
        }
        // Select saved position
        if (savedPosition != null) {
            selectedIndex = savedPosition;
        } else {
            if (pendingNotification != null) {
                selectedIndex = pendingNotification.getSelectedPosition(getApplicationContext(), listItems, entitiesEnabled);
            }
        }

        // Exactly one row starts selected; an index outside the list throws
        // IndexOutOfBoundsException.
        listItems.get(selectedIndex).setSelected(true);
        return listItems;
    }

    /**
     * Asks the platform endpoint for temporary ids for one batch of request ids and passes them to
     * signMessages. A NetworkException goes to onPrepareSignError, and this batch stops there.
     */
    private void signSelectedPlatform(List<Long> requestIds, final CertificateInfo certificateInfo, final String smartcardPin, final boolean onlySigning, Long entityId, final boolean lastBatch) {
        try {
            List<TemporalRequest> temporalRequests = InboxApiClient.getInstance().prepareSignPlatform(
                    this,
                    AppPreferences.getInstance().getUserId(this),
                    requestIds,
                    SignatureMethod.PLATFORM,
                    entityId);
            signMessages(temporalRequests, requestIds, certificateInfo, smartcardPin, entityId, onlySigning, lastBatch);
        } catch (NetworkException e) {
            onPrepareSignError(e);
        }
    }

    /**
     * Same as signSelectedPlatform but through the older pre-sign call, which sends no entity id;
     * entityId still reaches signMessages.
     */
    @Deprecated
    private void signSelectedLegacy(List<Long> requestIds, final CertificateInfo certificateInfo, final String smartcardPin, final boolean onlySigning, Long entityId, final boolean lastBatch) {
        try {
            List<TemporalRequest> temporalRequests = InboxApiClient.getInstance().preSignUserRequestsLegacy(
                    this,
                    AppPreferences.getInstance().getUserId(this),
                    requestIds);
            signMessages(temporalRequests, requestIds, certificateInfo, smartcardPin, entityId, onlySigning, lastBatch);
        } catch (NetworkException e) {
            onPrepareSignError(e);
        }
    }

    /**
     * Labels the button by what the checked items need: approve only, sign only, or both. With
     * nothing checked, no branch matches and the label stays as it was.
     */
    private void updateActionButtonText() {
        List<Long> approvalIds = getApprovableIds();
        List<Long> signableIds = getSignableIds();
        if (!approvalIds.isEmpty() && signableIds.isEmpty()) {
            actionButton.setText(getString(R.string.inbox_menu_detail_approve));
        } else if (approvalIds.isEmpty() && !signableIds.isEmpty()) {
            actionButton.setText(getString(R.string.inbox_menu_detail_sign));
        } else if (!approvalIds.isEmpty() && !signableIds.isEmpty()) {
            actionButton.setText(getString(R.string.inbox_menu_detail_sign_approve_short));
        }
    }

    /**
     * Toggle/Check a message list item selection
     *
     * @param message
     */
    private void toggleMessageSelection(Notification message) {
        // approved is the item's checked state; it is flipped first so the checks below see the
        // new value.
        message.setApproved(!message.isApproved());
        // Shown first, then hidden again below if this toggle left nothing checked.
        selectionCard.setVisibility(View.VISIBLE);

        // Unchecking any item clears select-all. Checking an item sets select-all only when every
        // message in the full list is now checked.
        if (!message.isApproved()) {
            if (selectAllItem != null) {
                selectAllItem.setChecked(false);
            }
        } else {
            boolean allSelected = true;
            for (Notification loopItem : messages) {
                allSelected = allSelected && loopItem.isApproved();
            }
            if (allSelected && selectAllItem != null) {
                selectAllItem.setChecked(true);
            }
        }
        // Hide bar when there are not selected messages
        int selectedAmount = 0;
        for (Notification loopItem : messages) {
            selectedAmount += loopItem.isApproved() ? 1 : 0;
        }
        // Leaving selection mode: clearing signed on every item lets a plain tap open the detail
        // again.
        if (selectedAmount == 0) {
            for (Notification loopItem : messages) {
                loopItem.setSigned(false);
            }
            selectionCard.setVisibility(View.GONE);
        }
        messageAdapter.notifyDataSetChanged();
        updateActionButtonText();
    }

    /**
     * Check/Select the message list item in long press.
     * This item is marked as approved
     *
     * @param message
     */
    private void selectMessageOnLongPress(Notification message) {
        // Long press starts selection only in inbox rows; elsewhere it just refreshes the button
        // text.
        if (isInboxSelected()) {
            selectionCard.setVisibility(View.VISIBLE);
            message.setApproved(!message.isApproved());

            if (!message.isApproved()) {
                if (selectAllItem != null) {
                    selectAllItem.setChecked(false);
                }
            } else {
                boolean allSelected = true;
                for (Notification loopItem : messages) {
                    allSelected = allSelected && loopItem.isApproved();
                }
                if (allSelected) {
                    if (selectAllItem != null) {
                        selectAllItem.setChecked(true);
                    }
                }
            }
            // Puts every item in selection mode, so later plain taps toggle items instead of
            // opening the detail.
            for (Notification loopItem : messages) {
                loopItem.setSigned(true);
            }
            // Hide bar when there are not selected messages
            int selectedAmount = 0;
            for (Notification loopItem : messages) {
                selectedAmount += loopItem.isApproved() ? 1 : 0;
            }
            if (selectedAmount == 0) {
                for (Notification loopItem : messages) {
                    loopItem.setSigned(false);
                }
                selectionCard.setVisibility(View.GONE);
            }
            messageAdapter.notifyDataSetChanged();
        }
        updateActionButtonText();
    }

    /**
     * Set message list item click actions
     */
    private void createMessageClickListener() {
        // The three event types are told apart by the integer codes 0, 1 and 2 that the view
        // reports; any other code is ignored.
        messageClickListener = new ViewEventListener<Notification>() {
            @Override
            public void onViewEvent(int eventType, Notification item, View actionView) {
                // Click event (no long press) for message item
                if (eventType == 0) {
                    // Selection mode is on when any item has signed set; the loop stops at the
                    // first such item.
                    final Iterator<Notification> messageIterator = messages.iterator();
                    boolean signed = false;
                    while (messageIterator.hasNext()) {
                        final Notification messageItem = messageIterator.next();
                        signed = signed || messageItem.isSigned();
                        if (signed) {
                            break;
                        }
                    }
                    if (!signed) {
                        // Open the detail while no item is in selection mode
                        openDetail(getSelectedDrawerItem().getId(), getSelectedDrawerItem().getSubtitle(), new Integer(selectedIndex), item.getId());
                    } else {
                        toggleMessageSelection(item);
                    }
                    // Long click
                } else if (eventType == 1) {
                    selectMessageOnLongPress(item);
                    // Message checkbox
                } else if (eventType == 2) {
                    toggleMessageSelection(item);
                }
            }
        };
    }

    /**
     * Ids of every checked message in the full list, in list order, whatever its action type;
     * rejection uses this list.
     */
    private List<Long> getSelectedIds() {
        ArrayList<Notification> selected = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (Notification loopItem : messages) {
            if (loopItem.isApproved()) {
                selected.add(loopItem);
            }
        }
        for (Notification loopItem : selected) {
            ids.add(loopItem.getId());
        }
        return ids;
    }

    /**
     * Ids of checked messages whose action is an approval; these go to approveRequests after
     * signing, or to confirmApprove.
     */
    private List<Long> getApprovableIds() {
        ArrayList<Notification> selected = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (Notification loopItem : messages) {
            if (loopItem.isApproved() && loopItem.isApprovalAction()) {
                selected.add(loopItem);
            }
        }
        for (Notification loopItem : selected) {
            ids.add(loopItem.getId());
        }
        return ids;
    }

    /**
     * Ids of checked messages whose action is a signature, used by every sign flow. A message
     * flagged for both actions appears in both this list and the approvable one.
     */
    private List<Long> getSignableIds() {
        ArrayList<Notification> selected = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (Notification loopItem : messages) {
            if (loopItem.isApproved() && loopItem.isSignatureAction()) {
                selected.add(loopItem);
            }
        }
        for (Notification loopItem : selected) {
            ids.add(loopItem.getId());
        }
        return ids;
    }

    /**
     * The list and the empty view each have a pull-to-refresh layout, and both use one handler. It
     * collapses search, clears select-all and every selection, and reloads the current pages and
     * drawer counts. page is not reset, so three loaded pages reload as 150 items.
     */
    private void setupRefresh() {
        int[] blueArray = getResources().getIntArray(R.array.blue_for_swipe_to_refresh);
        SwipeRefreshLayout.OnRefreshListener refreshHandler = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                collapseSearch();
                if (selectAllItem != null && selectAllItem.isChecked()) {
                    selectAllItem.setChecked(false);
                }
                setAllSelected(false);
                loadMessages(getSelectedDrawerItem(), page);
                loadMessageCounts();
            }
        };
        emptyRefreshLayout.setColorSchemeColors(blueArray);
        emptyRefreshLayout.setOnRefreshListener(refreshHandler);
        messagesRefreshLayout.setColorSchemeColors(blueArray);
        messagesRefreshLayout.setOnRefreshListener(refreshHandler);
    }

    /**
     * Starts from every method and removes those that some checked signable message forbids
     * through its signature level, so the result holds only methods all of them accept. A null,
     * ALL or unknown level removes nothing, and levels are compared to the enum names ignoring
     * case. Example: one CERTIFICATE_OTP_SMS and one CERTIFICATE_BIOMETRICS message leave PLATFORM
     * and FORTRESS, because the first removes PLATFORM_DIGITALIZED and COSIGN and the second
     * removes SMS_OTP, MAIL_OTP and COSIGN.
     */
    private ArrayList<SignatureMethod> getAllowedSignTypes() {
        ArrayList<SignatureMethod> allowedSignTypes = new ArrayList<>(Arrays.asList(SignatureMethod.PLATFORM, SignatureMethod.FORTRESS, SignatureMethod.PLATFORM_DIGITALIZED, SignatureMethod.COSIGN, SignatureMethod.SMS_OTP, SignatureMethod.MAIL_OTP));
        for (Notification message : messages) {
            if (message.isApproved()) {
                if (message.isSignatureAction()) {
                    if (message.getSignatureLevel() != null && !message.getSignatureLevel().equalsIgnoreCase(CertificateMode.ALL.name())) {
                        if (message.getSignatureLevel().equalsIgnoreCase(CertificateMode.CERTIFICATE_ONLY.name())) {
                            allowedSignTypes.removeAll(Arrays.asList(SignatureMethod.PLATFORM_DIGITALIZED, SignatureMethod.SMS_OTP, SignatureMethod.MAIL_OTP, SignatureMethod.COSIGN));
                        } else if (message.getSignatureLevel().equalsIgnoreCase(CertificateMode.CERTIFICATE_OTP_SMS.name())) {
                            allowedSignTypes.removeAll(Arrays.asList(SignatureMethod.PLATFORM_DIGITALIZED, SignatureMethod.COSIGN));
                        } else if (message.getSignatureLevel().equalsIgnoreCase(CertificateMode.CERTIFICATE_BIOMETRICS.name())) {
                            allowedSignTypes.removeAll(Arrays.asList(SignatureMethod.SMS_OTP, SignatureMethod.MAIL_OTP, SignatureMethod.COSIGN));
                        }
                    }
                }
            }
        }
        return allowedSignTypes;
    }

    /**
     * Asks once for both actions. On accept it re-reads the approvable ids: with any left, the
     * sign flow runs with onlySigning false and approves at the end; with none, it only signs.
     */
    private void confirmApproveAndSign() {
        final CustomDialog dialog = createDialog(getString(R.string.inbox_global_alert_title),  getString(R.string.inbox_message_list_approve_sign_confirm));
        dialog.setNegativeButton(getString(R.string.inbox_global_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCurrentFragment();
            }
        });
        dialog.setPositiveButton(getString(R.string.common_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCurrentFragment();
                if (getApprovableIds().size() > 0) {
                    chooseSignMethod(false);
                } else {
                    chooseSignMethod(true);
                }
            }
        });
        showFragment(dialog);
    }

    /**
     * Uses the singular or plural text by ids.size(). The ids captured when the dialog opens are
     * exactly what Accept approves.
     */
    private void confirmApprove(final List<Long> ids) {
        CustomDialog dialog;
        if (ids.size() > 1) {
            dialog = createDialog(getString(R.string.inbox_global_alert_title),  getString(R.string.inbox_message_list_approve_plural_confirm));
        } else {
            dialog = createDialog(getString(R.string.inbox_global_alert_title),  getString(R.string.inbox_message_list_approve_confirm));
        }
        dialog.setNegativeButton(getString(R.string.inbox_global_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCurrentFragment();
            }
        });
        dialog.setPositiveButton(getString(R.string.common_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCurrentFragment();
                if (ids.size() > 1) {
                    showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_approving_plural));
                } else {
                    showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_approving_single));
                }
                approveIds(ids);
            }
        });
        showFragment(dialog);
    }

    /**
     * True for the inbox row and every entity row, since entity rows carry the inbox key as
     * subtitle.
     */
    private boolean isInboxSelected() {
        return getSelectedDrawerItem().getSubtitle().equals(InboxFolder.INBOX.getKey());
    }

    /**
     * Null until setupDrawer has built drawerItems.
     */
    private ListItem getSelectedDrawerItem() {
        return drawerItems != null ? drawerItems.get(selectedIndex) : null;
    }

    /**
     * Stops both refresh spinners and removes the load-more footer, because an empty result has
     * nothing more to page through. The content and empty layouts get the opposite visibilities of
     * those set in showMessages.
     */
    private void showEmptyState() {
        messagesRefreshLayout.setRefreshing(false);
        emptyRefreshLayout.setRefreshing(false);
        contentLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        // The only footer ever added is loadMoreView, so a non-zero footer count means it is
        // attached.
        if (messageListView.getFooterViewsCount() > 0) {
            messageListView.removeFooterView(loadMoreView);
        }
    }

    /**
     * Reached from onBackPressed only when neither the drawer nor the selection bar is open; Exit
     * finishes the activity.
     */
    private void confirmExit() {
        final CustomDialog dialog = createDialog(getString(R.string.inbox_global_alert_title),  getString(R.string.inbox_message_list_exit_app_message));
        dialog.setNegativeButton(getString(R.string.inbox_global_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.inbox_global_exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        showFragment(dialog);
    }

    private void confirmLogout() {
        final CustomDialog dialog = createDialog(getString(R.string.inbox_global_alert_title),  getString(R.string.inbox_message_list_logout_message));
        dialog.setNegativeButton(getString(R.string.inbox_global_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getString(R.string.inbox_menu_list_logout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // logout is inherited and runs only after the user confirms.
                logout();
            }
        });
        showFragment(dialog);
    }

    /**
     * When InboxHelper reports 3.0.0 as supported, one call returns all counts; otherwise the
     * inbox and waiting folders are each fetched and their unread items counted here.
     */
    private void loadMessageCounts() {
        String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
            loadCounts();
        } else {
            loadCountFor(InboxFolder.INBOX);
            loadCountFor(InboxFolder.WAITING);
        }
    }

    /**
     * A new dialog is built on each call. Confirming dismisses it and rejects every checked
     * message with the chosen reason and comments, and any dismissal hides the soft keyboard.
     */
    private void openRejectDialog() {
        RejectDialog.Builder builder = RejectDialog.newBuilder();
        builder.withRejectReasons(rejectReasons);
        rejectDialog = builder.build();
        rejectDialog.setListener(new RejectBaseDialog.RejectListener() {
            @Override
            public void onRejectConfirmed(ActionReason reason, String comments) {
                rejectDialog.dismiss();
                rejectWithReason(reason, comments);
            }
        });
        rejectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                hideKeyboard();
            }
        });
        showFragment(rejectDialog);
    }

    /**
     * When checkStoragePermission returns false nothing more happens here;
     * onRequestPermissionsResult with request code 100 restarts method choice once the permission
     * is granted.
     */
    private void startPlatformSign(final boolean onlySigning) {
        if (checkStoragePermission()) {
            signPlatform(onlySigning);
        }
    }

    private void startFortressSign(final boolean onlySigning) {
        startFortressSignFlow(onlySigning);
    }

    /**
     * Puts the full list back into the adapter and clears every selection; with no messages loaded
     * it does nothing.
     */
    private void clearFilter() {
        if (messages != null && messages.size() > 0) {
            if (selectAllItem != null) {
                selectAllItem.setChecked(false);
            }
            setAllSelected(false);
            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void collapseSearch() {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
    }

    /**
     * Queries shorter than three characters, including the empty one, show the full list; three or
     * more filter it. Example: "ab" clears the filter and "abc" filters. Returning true tells
     * SearchView the change was handled.
     */
    private boolean onSearchQuery(String newText) {
        if (newText.length() >= 3) {
            searching = true;
            filterMessages(newText);
            return true;
        } else {
            searching = false;
            clearFilter();
        }
        return false;
    }

    /**
     * Matches the filter ignoring case against subject, author and date text. When there are
     * matches, selection is cleared first; with no match the flags stay and the list shows empty.
     */
    private void filterMessages(final String filter) {
        if (messages != null && messages.size() > 0) {
            filteredMessages = new ArrayList<>();
            for (Notification message : messages) {
                if (StringUtils.containsIgnoreCase(message.getSubject(), filter) || StringUtils.containsIgnoreCase(message.getAuthor(), filter) || StringUtils.containsIgnoreCase(message.getDate(), filter)) {
                    filteredMessages.add(message);
                }
            }
            if (filteredMessages.size() > 0) {
                if (selectAllItem != null) {
                    selectAllItem.setChecked(false);
                }
                setAllSelected(false);
            }
            messageAdapter.setItems(filteredMessages);
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Request code 100 lets onActivityResult recognise the return from this screen.
     */
    private void openDetail(final Long entityId, final String folderKey, final Integer selectedPosition, Long messageId) {
        DetailActivity_
                .builder(this).entityId(entityId)
                .folderType(folderKey)
                .messageId(messageId)
                .folderIndex(selectedPosition)
                .startForResult(100);
    }

    /**
     * Builds a new adapter over messages on each load. The footer is added only when the result
     * size is exactly page * 50, meaning the server may have more. Example: at page 2, 100 items
     * show the footer and 87 do not.
     */
    private void showMessages() {
        contentLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        if (messageListView.getFooterViewsCount() > 0) {
            messageListView.removeFooterView(loadMoreView);
        }
        messageAdapter = new BaseAdapter<>(Notification.class, MessageView.class, messages);
        messageAdapter.setViewEventListener(messageClickListener);
        if (messages.size() == page * 50) {
            messageListView.addFooterView(loadMoreView);
        }
        messageListView.setAdapter(messageAdapter);
        emptyRefreshLayout.setRefreshing(false);
        messagesRefreshLayout.setRefreshing(false);
    }

    /**
     * Sets both flags on each item of the given list and shows the selection bar only when
     * approved is true. The action button text is refreshed only when signed is true.
     */
    private void setMessagesSelected(boolean approved, boolean signed, List<Notification> messages) {
        if (messages != null && messages.size() > 0) {
            selectionCard.setVisibility(approved ? View.VISIBLE : View.GONE);
            for (Notification message : messages) {
                message.setApproved(approved);
                message.setSigned(signed);
            }
            messageAdapter.notifyDataSetChanged();
        }
        if(signed){
            updateActionButtonText();
        }
    }

    /**
     * Checks and enters selection mode together, or clears both.
     */
    private void setAllSelected(boolean all) {
        selectAll(all, all);
    }

    /**
     * While searching, only the filtered items change, so select-all picks just the visible ones.
     */
    private void selectAll(boolean approved, boolean signed) {
        if (!searching) {
            setMessagesSelected(approved, signed, messages);
        } else {
            setMessagesSelected(approved, signed, filteredMessages);
        }
    }

    /**
     * Routes the action button. When neither approvable nor signable ids are checked, nothing
     * happens; approve-only confirms first; any signing goes through chooseSignMethod, directly
     * for sign-only or after a combined confirmation.
     */
    private void approveSelected() {
        List<Long> approvalIds = getApprovableIds();
        List<Long> signIds = getSignableIds();
        //Only sign
        if (approvalIds.isEmpty() && !signIds.isEmpty()) {
            chooseSignMethod(true);
        } else if (!approvalIds.isEmpty() && signIds.isEmpty()) { //Only approve
            confirmApprove(approvalIds);
        } else if (!approvalIds.isEmpty() && !signIds.isEmpty()) { //Approve and sign
            confirmApproveAndSign();
        }
    }

    /**
     * Rejects every checked message, not only approvable or signable ones; the progress text is
     * plural for more than one.
     */
    private void rejectWithReason(ActionReason reason, String comments) {
        List<Long> rejectIds = getSelectedIds();
        if (rejectIds.size() > 1) {
            showDismissibleDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_rejecting_plural));
        } else {
            showDismissibleDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_rejecting_single));
        }
        rejectMessages(comments, rejectIds, reason);
    }

    /**
     * Splits the signable ids into batches of 25 and signs each in turn with the same certificate
     * and PIN or password. lastBatch is true only for the final batch, so the approve call and
     * success handler run once, after all signatures. Example: 60 ids make batches 0-25, 25-50 and
     * 50-60 with progress 25/60, 50/60 and 60/60. A batch whose prepare call fails reports its
     * error and the loop moves on.
     */
    public void signSelected(final CertificateInfo certificateInfo, final String smartcardPin, final boolean onlySigning, final Long entityId) {
        final int batchSize = 25;
        String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        List<Long> signableIds = getSignableIds();
        int currentIndex = 0;
        int totalSelected = signableIds.size();
        int segmentStart = 0;
        while (segmentStart < totalSelected) {
            int segmentEnd = segmentStart + batchSize;
            boolean lastbatch = false;
            if (segmentEnd >= totalSelected) {
                segmentEnd = totalSelected;
                lastbatch = true;
            }
            // Requests are signed in batches
            final List<Long> requestIds = signableIds.subList(segmentStart, segmentEnd);
            currentIndex = segmentEnd;
            // A single request shows plain progress text; otherwise the text adds how many ids are
            // covered so far.
            if (totalSelected == 1) {
                showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_signing_single));
            } else {
                showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_signing_single) + " " + currentIndex + "/" + totalSelected);
            }
            if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
                signSelectedPlatform(requestIds, certificateInfo, smartcardPin, onlySigning, entityId, lastbatch);
            } else {
                signSelectedLegacy(requestIds, certificateInfo, smartcardPin, onlySigning, entityId, lastbatch);
            }
            segmentStart += batchSize;
        }
    }

    /**
     * Approves with the entity id of the selected drawer row; the count only picks the singular or
     * plural message.
     */
    public void approveIds(List<Long> ids) {
        try {
            onApproveSuccess(InboxApiClient.getInstance().approveRequests(this, AppPreferences.getInstance().getUserId(this), ids, getSelectedDrawerItem().getId()), ids.size());
        } catch (NetworkException e) {
            onApproveError(e, ids.size());
        }
    }

    /**
     * Completes a Fortress signature once the web flow has returned a certificate serial number.
     * Sign-only ends with onSignSuccess; otherwise a second call approves the checked approvable
     * ids. If signing succeeded but approving threw, response is non-null and onSignError reports
     * an approval error.
     */
    public void signIds(final List<Long> requestIds, final String certificateSerialNumber, final Long entityId, final boolean onlySigning) {
        ResponseBody response = null;
        try {
            String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
            if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
                response = InboxApiClient.getInstance().signFortress(
                        this,
                        AppPreferences.getInstance().getUserId(this).longValue(),
                        requestIds,
                        entityId,
                        certificateSerialNumber);
            } else {
                response = InboxApiClient.getInstance().signFortressLegacy(
                        this,
                        AppPreferences.getInstance().getUserId(this).longValue(),
                        requestIds,
                        certificateSerialNumber);
            }
            if (onlySigning) {
                dismissDialog();
                onSignSuccess(response);
            } else {
                onSignAndApproveSuccess(response, InboxApiClient.getInstance().approveRequests(this, AppPreferences.getInstance().getUserId(this), getApprovableIds(), entityId));
            }
        } catch (final NetworkException e) {
            onSignError(e, response != null);
        }
    }

    /**
     * Checks through InboxHelper that the certificate, opened with the given password, belongs to
     * the logged-in user before signing the selection for the selected row's entity. The same
     * password value becomes signSelected's PIN argument. A mismatch shows an error snackbar, and
     * a GenericException from validation shows its mapped message.
     */
    protected void prepareSign(final CertificateInfo certificateInfo, final String certificatePassword, final boolean onlySigning) {
        User user = AppPreferences.getInstance().getUser(this.getApplicationContext());
        try {
            showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_preparing_sign));
            if (InboxHelper.getInstance().validateCertificate(this.getApplicationContext(), certificateInfo, certificatePassword, user)) {
                signSelected(certificateInfo, certificatePassword, onlySigning, getSelectedDrawerItem().getId());
            } else {
                dismissDialog();
                showErrorSnackbar(getString(R.string.inbox_sign_certificate_other_user));
            }
        } catch (GenericException e) {
            dismissDialog();
            e.printStackTrace();
            onGenericError(e);
        }
    }

    /**
     * Search collapses because the new list replaces any filter.
     */
    public void onMessagesLoaded() {
        dismissDialog();
        collapseSearch();
        if (messages.isEmpty()) {
            showEmptyState();
        } else {
            showMessages();
        }
    }

    /**
     * Appends the next page and increments page. The footer is removed once the total falls short
     * of page * 50: after page 1 of 50, 30 more give 80 < 100. The current search text is applied
     * again so an active filter also covers the new items.
     */
    public void onMoreMessagesLoaded(List<Notification> result) {
        dismissDialog();
        page++;
        messages.addAll(result);
        if (messages.size() < page * 50) {
            messageListView.removeFooterView(loadMoreView);
        }
        onSearchQuery(searchView.getQuery().toString());
    }

    /**
     * Collects the methods allowed by settings, user data and server version. Platform and
     * Fortress depend only on settings; Cosign needs a Cosign username and 3.2.0. SMS OTP needs a
     * phone and either a single request on 3.2.0 or multi-SMS enabled on 3.4.0. Mail OTP needs an
     * email and 3.4.0, and then either a single request or multi-mail enabled. One method starts
     * directly, several open the chooser, and none does nothing.
     */
    public void chooseSignMethod(final boolean onlySigning) {
        int totalCount = getSignableIds().size();
        ArrayList<SignatureMethod> availableTypes = new ArrayList<>();
        Settings settings = AppPreferences.getInstance().getSettings(this);
        User user = AppPreferences.getInstance().getUser(this);

        if (settings.isPlatformEnabled()) {
            availableTypes.add(SignatureMethod.PLATFORM);
        }
        if (settings.isFortressEnabled()) {
            availableTypes.add(SignatureMethod.FORTRESS);
        }

        boolean v320 = InboxHelper.getInstance().isVersionSupported(settings.getVersion(), "3.2.0");
        boolean v340 = InboxHelper.getInstance().isVersionSupported(settings.getVersion(), "3.4.0");

        if (StringUtils.isNotEmpty(user.getCosignUsername()) && settings.isCosignEnabled() && v320) {
            availableTypes.add(SignatureMethod.COSIGN);
        }
        if (StringUtils.isNotEmpty(user.getPhone()) && settings.isOtpsmsEnabled()) {
            boolean singleSignEnabled = v320 && totalCount == 1;
            boolean multiSignEnabled = v340 && settings.isOtpsmsMultipleEnabled();
            if (singleSignEnabled || multiSignEnabled) {
                availableTypes.add(SignatureMethod.SMS_OTP);
            }
        }
        if (StringUtils.isNotEmpty(user.getEmail()) && settings.isOtpMailEnabled() && v340) {
            boolean singleSignEnabled = totalCount == 1;
            boolean multiSignEnabled = settings.isOtpMailMultipleEnabled();
            if (singleSignEnabled || multiSignEnabled) {
                availableTypes.add(SignatureMethod.MAIL_OTP);
            }
        }
        if (availableTypes.size() == 1) {
            switch (availableTypes.get(0)) {
                case PLATFORM:
                    startPlatformSign(onlySigning);
                    break;

                case FORTRESS:
                    startFortressSign(onlySigning);
                    break;

                case COSIGN:
                    startCertificateSign(onlySigning);
                    break;

                case SMS_OTP:
                    startOtpSign(SignatureMethod.SMS_OTP, onlySigning);
                    break;

                case MAIL_OTP:
                    startOtpSign(SignatureMethod.MAIL_OTP, onlySigning);
                    break;

                default:
                    break;
            }
        } else if (availableTypes.size() > 1) {
            showMultiSignMethodDialog(onlySigning, availableTypes);
        }
    }

    /**
     * Signs with the entered code and the operation code from the prepare step. Sign-only ends
     * here; otherwise the checked approvable ids are approved for the selected row's entity, and a
     * failure there reports an approval error because response is already set.
     */
    public void signWithOtp(final Long userId, final Long entityId, final List<Long> requestIds, final OperationCode operationCode, final String otpCode, final SignatureMethod signType, final boolean onlySigning) {
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_signing_single));
        ResponseBody response = null;
        try {
            response = InboxApiClient.getInstance().signWithOtpSms(this, userId, entityId, requestIds, operationCode.getOperationCode(), otpCode);
            if (onlySigning) {
                dismissDialog();
                onSignSuccess(response);
            } else {
                onSignAndApproveSuccess(response, InboxApiClient.getInstance().approveRequests(this, AppPreferences.getInstance().getUserId(this), getApprovableIds(), getSelectedDrawerItem().getId()));
            }
        } catch (NetworkException e) {
            onSignError(e, response != null);
        }
    }

    /**
     * Opens the Fortress page with request code 10, passing the entity id and onlySigning along.
     * handleSignResult reads the result, only_signing and entity_id extras from the returned
     * intent.
     */
    public void openFortressWeb(final UrlResponse urlResponse, boolean onlySigning) {
        dismissDialog();
        WebViewActivity_
                .builder(InboxActivity.this)
                .setUrl(urlResponse.getUrl())
                .setEntityId(getSelectedDrawerItem().getId())
                .setOnlySigning(onlySigning)
                .startForResult(10);
    }

    public void rejectMessages(String comments, List<Long> rejectIds, ActionReason reason) {
        final int rejectSize = rejectIds.size();
        try {
            ResponseBody rejectResponse = InboxApiClient.getInstance().rejectUserRequests(this, AppPreferences.getInstance().getUserId(this), comments, rejectIds, reason.getId());
            onRejectSuccess(rejectResponse, rejectSize);
        } catch (NetworkException e) {
            onRejectError(e, rejectSize);
        }
    }

    /**
     * Shared success tail: dismiss progress, show the toast, reload the current pages, clear
     * selection and refresh counts. The other success handlers follow the same order.
     */
    public void onRejectSuccess(ResponseBody response, int count) {
        dismissDialog();
        if (count > 1) {
            showSuccessToast(getString(R.string.inbox_reject_successfully_rejected_plural));
        } else {
            showSuccessToast(getString(R.string.inbox_reject_successfully_rejected));
        }
        loadMessages(getSelectedDrawerItem(), page);
        setAllSelected(false);
        loadMessageCounts();
    }

    /**
     * Counts signable ids before the reload replaces messages, so the toast matches what was just
     * signed.
     */
    public void onSignSuccess(ResponseBody response) {
        dismissDialog();
        boolean multiple = getSignableIds().size() > 1;
        if (multiple) {
            showSuccessToast(getString(R.string.inbox_sign_requests_signed));
        } else {
            showSuccessToast(getString(R.string.inbox_sign_signed));
        }
        loadMessages(getSelectedDrawerItem(), page);
        setAllSelected(false);
        loadMessageCounts();
    }

    public void onSignAndApproveSuccess(ResponseBody signResponse, ResponseBody approveResponse) {
        dismissDialog();
        loadMessages(getSelectedDrawerItem(), page);
        setAllSelected(false);
        loadMessageCounts();
        showSuccessToast(getString(R.string.inbox_message_list_approve_success_sign_success));
    }

    public void onApproveSuccess(ResponseBody serverResponse, int count) {
        dismissDialog();
        if (count > 1) {
            showSuccessToast(getString(R.string.inbox_sign_requests_approval));
        } else {
            showSuccessToast(getString(R.string.inbox_sign_approval));
        }
        loadMessages(getSelectedDrawerItem(), page);
        setAllSelected(false);
        loadMessageCounts();
    }

    public void onPrepareError(NetworkException exception) {
        dismissDialog();
        handleNetworkError(exception, getString(R.string.inbox_error_preparing_sign), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    public void onRejectError(NetworkException exception, int rejectSize) {
        dismissDialog();
        if (rejectSize > 1) {
            handleNetworkError(exception, getString(R.string.inbox_error_rejecting_plural), TalviVanActivity.FeedbackType.TOAST);
        } else {
            handleNetworkError(exception, getString(R.string.inbox_error_rejecting), TalviVanActivity.FeedbackType.TOAST);
        }
    }

    /**
     * approved is true when the sign call had already returned a response, so the failure came
     * from the later approve call and the message speaks of approving. multiple counts the
     * signable items still checked.
     */
    public void onSignError(NetworkException exception, boolean approved) {
        dismissDialog();
        boolean multiple = getSignableIds().size() > 1;
        String message;
        if (!approved) {
            if (multiple) {
                message = getString(R.string.inbox_error_marking_sign_multi);
            } else {
                message = getString(R.string.inbox_error_marking_sign);
            }
        } else {
            if (multiple) {
                message = getString(R.string.inbox_error_approving_multi);
            } else {
                message = getString(R.string.inbox_error_approving);
            }
        }
        handleNetworkError(exception, message, TalviVanActivity.FeedbackType.SNACKBAR);
    }

    public void onPrepareSignError(NetworkException exception) {
        dismissDialog();
        handleNetworkError(exception, getString(R.string.inbox_error_preparing_sign), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    public void onApproveError(NetworkException exception, int approveSize) {
        dismissDialog();
        if (approveSize > 1) {
            handleNetworkError(exception, getString(R.string.inbox_error_approving_multi), TalviVanActivity.FeedbackType.SNACKBAR);
        } else {
            handleNetworkError(exception, getString(R.string.inbox_error_approving), TalviVanActivity.FeedbackType.SNACKBAR);
        }
    }

    public void onFortressPrepareError(NetworkException exception) {
        dismissDialog();
        handleNetworkError(exception, getString(R.string.inbox_error_preparing_sign), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    public void onLoadError(NetworkException exception) {
        dismissDialog();
        collapseSearch();
        showEmptyState();
        handleNetworkError(exception, getString(R.string.inbox_error_loading_messages), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    public void onLoadMoreError(NetworkException exception) {
        dismissDialog();
        handleNetworkError(exception, getString(R.string.inbox_error_loading_messages), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    /**
     * The reject dialog is closed because it has no reasons to show.
     */
    public void onRejectReasonsError(NetworkException exception) {
        rejectDialog.dismiss();
        handleNetworkError(exception, getString(R.string.inbox_error_loading_reject_reasons), TalviVanActivity.FeedbackType.SNACKBAR);
    }

    /**
     * Uses a toast while currentFragment is added, a snackbar otherwise.
     */
    public void onGenericError(GenericException exception) {
        dismissDialog();
        String errorMessage = InboxHelper.getInstance().getErrorMessage(this, exception);
        Fragment fragment = this.currentFragment;
        if (fragment != null && fragment.isAdded()) {
            showErrorToast(errorMessage);
        } else {
            showErrorSnackbar(errorMessage);
        }
    }

    public void onGenericSignError(GenericException exception) {
        dismissDialog();
        showErrorSnackbar(InboxHelper.getInstance().getErrorMessage(this, exception));
        exception.printStackTrace();
    }

    /**
     * Tells the inherited certificate flow to offer only certificates that InboxHelper classes as
     * usable for signatures.
     */
    @Override
    protected InboxHelper.OperationType buildCertificateFilter() {
        return InboxHelper.OperationType.SIGNATURE;
    }

    /**
     * Older server path: pairs each request id with the signature at the same index, so signatures
     * must hold at least requestIds.size() entries. isVersion213Supported picks the request type.
     * Batches before the last only send signatures; the last one either reports success or
     * approves the checked approvable ids and then reports both.
     */
    @Deprecated
    public void approveWithSignatures(String[] signatures, List<Long> requestIds, final boolean onlySigning, final boolean lastBatch) {
        // Create signature list
        List<SignatureRequest> signatureRequests = new ArrayList<>();
        for (int i = 0; i < requestIds.size(); i++) {
            SignatureRequest signatureRequest;
            if (InboxHelper.getInstance().isVersion213Supported(getApplicationContext())) {
                signatureRequest = new DigitalSignatureRequest(false);
            } else {
                signatureRequest = new SignatureRequest();
            }
            signatureRequest.setRequestId(requestIds.get(i).longValue());
            signatureRequest.setTalvivanSignatureId(signatures[i]);
            signatureRequests.add(signatureRequest);
        }
        ResponseBody responseSignature = null;
        try {
            responseSignature = InboxApiClient.getInstance().signUserRequests(this, AppPreferences.getInstance().getUserId(this), signatureRequests);
            if (lastBatch && onlySigning) {
                onSignSuccess(responseSignature);
            } else if (lastBatch) {
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_approving_plural));
                ResponseBody approveResponse = InboxApiClient.getInstance().approveRequests(this, AppPreferences.getInstance().getUserId(this), getApprovableIds(), getSelectedDrawerItem().getId());
                onSignAndApproveSuccess(responseSignature, approveResponse);
            }
        } catch (NetworkException e) {
            onSignError(e, responseSignature != null);
        }
    }

    /**
     * Server path for 3.0.0: sends the signature pairs with the entity id. Batches before the last
     * end after the sign call; the last one reports success or approves the checked approvable ids
     * first.
     */
    public void approveOrSign(List<SignRequest> signRequests, Long entityId, final boolean onlySigning, final boolean lastBatch) {
        ResponseBody signResponse = null;
        try {
            signResponse = InboxApiClient.getInstance().signPlatform(this, AppPreferences.getInstance().getUserId(this), signRequests, entityId, SignatureMethod.PLATFORM);
            if (lastBatch && onlySigning) {
                onSignSuccess(signResponse);
            } else if (lastBatch) {
                showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_approving_plural));
                ResponseBody response = InboxApiClient.getInstance().approveRequests(this, AppPreferences.getInstance().getUserId(this), getApprovableIds(), entityId);
                onSignAndApproveSuccess(signResponse, response);
            }
        } catch (NetworkException e) {
            onSignError(e, signResponse != null);
        }
    }

    /**
     * Signs all temporary ids of a batch in one SignFacade call. The ids are joined with ";" into
     * the signature value and the result is split on ";", so signature i belongs to temporal
     * request i. Example: ids t1 and t2 become "t1;t2", and a result "s1;s2" gives the pairs (r1,
     * s1) and (r2, s2). A GenericException goes to onGenericSignError.
     */
    public void signMessages(List<TemporalRequest> temporalRequests, List<Long> requestIds, CertificateInfo certificateInfo, String smartcardPin, Long entityId, final boolean onlySigning, final boolean lastBatch) {
        try {
            app.signing.model.SignatureRequest signatureRequest = buildCredentials();
            // To concatenate temporary ids
            List<String> temporaryIds = new ArrayList<>(temporalRequests.size());
            for (TemporalRequest loopRequest : temporalRequests) {
                temporaryIds.add(loopRequest.getTemporalTalvivanId());
            }
            signatureRequest.setSignatureValue(TextUtils.join(";", temporaryIds));
            // The signatures come back concatenated in the same order
            String[] signatures = SignFacade.signWithPin(this, signatureRequest, certificateInfo, smartcardPin).split(";");
            // Create another list with signatures and request ids
            List<SignRequest> signRequests = new ArrayList<>();
            int tempIndex = 0;
            for (TemporalRequest loopRequest : temporalRequests) {
                signRequests.add(new SignRequest(loopRequest.getRequestId(), signatures[tempIndex]));
                tempIndex++;
            }
            String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
            if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
                approveOrSign(signRequests, entityId, onlySigning, lastBatch);
            } else {
                approveWithSignatures(signatures, requestIds, onlySigning, lastBatch);
            }
        } catch (GenericException e) {
            onGenericSignError(e);
        }
    }


    /**
     * Opens the chooser with two lists: the methods enabled for this user and the methods that
     * every checked request allows. The dialog combines them. Each choice starts its flow with the
     * captured onlySigning, and both OTP kinds arrive through onTypeSelected with their method.
     */
    public void showMultiSignMethodDialog(boolean onlySigning, ArrayList<SignatureMethod> availableSignTypes) {
        ArrayList<SignatureMethod> allowedSignTypes = getAllowedSignTypes();
        SignTypeDialog.SignTypeDialogBuilder builder = SignTypeDialog.newBuilder();
        builder.withAvailableTypes(availableSignTypes);
        builder.withRequestsSupportedTypes(allowedSignTypes);
        approvalDialog = builder.build();
        approvalDialog.setListener(new SignTypeDialogBase.SignTypeListener() {
            @Override
            public void onPlatformSelected() {
                startPlatformSign(onlySigning);
            }

            @Override
            public void onError(String requestId, String errorDescription) {
                showErrorToast(errorDescription);
            }

            @Override
            public void onTypeSelected(SignatureMethod signatureMethod) {
                startOtpSign(signatureMethod, onlySigning);
            }

            @Override
            public void onPlatformDigitalizedSelected() {
            }

            @Override
            public void onCosignSelected() {
                startCertificateSign(onlySigning);
            }

            @Override
            public void onFortressSelected() {
                startFortressSign(onlySigning);
            }
        });
        showFragment(approvalDialog);
    }

    /**
     * Listener for the certificate chooser. A stored certificate is validated and signed with its
     * password, a keychain certificate is signed with no password, and the smartcard choice opens
     * the CAN dialog. cardSigning supplies onlySigning, which these callbacks get no other way.
     */
    @Override
    public CertificateSelectionDialogBase.CertificateSelectionListener buildDialogConfig() {
        return new CertificateSelectionDialogBase.CertificateSelectionListener() {
            @Override
            public void onCertificateSelected(CertificateInfo certificate, String password) {
                showDialog(InboxActivity.this.getString(R.string.inbox_global_loading), InboxActivity.this.getString(R.string.inbox_progress_preparing_sign));
                prepareSign(certificate, password, cardSigning);
            }

            @Override
            public void onKeychainSelected() {
                SignFacade.chooseKeychainCertificate(InboxActivity.this, new EventListener() {
                    @Override
                    public void onEvent(CertificateInfo event) {
                        signWithKeychain(event, cardSigning);
                    }

                    @Override
                    public void onError(int reason, String errorDescription) {
                        // The integer reason is turned into a string for ErrorCode.fromCode, and
                        // only a non-empty mapped message is shown.
                        final String message = InboxHelper.getInstance().getErrorMessageForCode(InboxActivity.this, ErrorCode.fromCode("" + reason));
                        if (!TextUtils.isEmpty(message)) {
                            showErrorSnackbar(message);
                        }
                    }
                });
            }

            @Override
            public void onSmartcardSelected() {
                loadCardReader();
            }
        };
    }

    /**
     * Confirming signs with the chosen certificate and the SMS code; cancelling goes back to the
     * Cosign login dialog.
     */
    public void showCosignCertificates(final String username, final String password, ArrayList<CosignCertificate> certificates, final boolean onlySigning) {
        dismissDialog();
        CosignSelectDialogFragment.CosignSelectFragmentBuilder builder = CosignSelectDialogFragment.builder();
        builder.setUsers(certificates);
        CosignSelectDialog dialog = builder.build();
        dialog.setListener(new CosignSelectDialog.CosignSelectListener() {
            @Override
            public void onConfirm(CosignCertificate item, String smsCode) {
                signCosignWithCertificate(username, password, item, smsCode, onlySigning);
            }

            @Override
            public void onCancel() {
                startCertificateSign(onlySigning);
            }
        });
        showFragment(dialog);
    }

    /**
     * Clears selection before the next page is fetched.
     */
    public void loadMore() {
        this.showDialog(this.getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_loading_messages));
        setAllSelected(false);
        fetchMore();
    }

    /**
     * The toolbar title follows the row being loaded.
     */
    public void loadMessages(ListItem inboxOption, int page) {
        this.showDialog(this.getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_loading_messages));
        setAllSelected(false);
        getSupportActionBar().setTitle(inboxOption.getName());
        fetchMessages(inboxOption, page);
    }

    /**
     * Loads the first page * 50 items in one request with no cursor and replaces messages. Servers
     * that support 3.0.0 also receive the row's entity id.
     */
    public void fetchMessages(ListItem item, int page) {
        String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        try {
            if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
                this.messages = InboxApiClient.getInstance().searchRequests(
                        this,
                        AppPreferences.getInstance().getUserId(this),
                        item.getId(),
                        item.getSubtitle(),
                        page * 50,
                        null);
            } else {
                this.messages = InboxApiClient.getInstance().getFolderRequests(
                        this,
                        AppPreferences.getInstance().getUserId(this),
                        item.getSubtitle(),
                        (long) (page * 50),
                        null);
            }
            onMessagesLoaded();
        } catch (NetworkException e) {
            onLoadError(e);
        }
    }

    /**
     * Asks for 50 items after the id of the last loaded message, used as a cursor. The footer that
     * calls loadMore is only added when messages.size() equals page * 50, so at least 50 items are
     * loaded by then.
     */
    public void fetchMore() {
        Notification lastItem = this.messages.get(this.messages.size() - 1);
        String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        try {
            List<Notification> response;
            if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
                response = InboxApiClient.getInstance().searchRequests(
                        this,
                        AppPreferences.getInstance().getUserId(this).longValue(),
                        getSelectedDrawerItem().getId(),
                        getSelectedDrawerItem().getSubtitle(),
                        Integer.valueOf(50),
                        lastItem.getId());
            } else {
                response = InboxApiClient.getInstance().getFolderRequests(
                        this,
                        AppPreferences.getInstance().getUserId(this).longValue(),
                        getSelectedDrawerItem().getSubtitle(),
                        Long.valueOf(50L),
                        lastItem.getId());
            }
            onMoreMessagesLoaded(response);
        } catch (NetworkException e) {
            onLoadMoreError(e);
        }
    }

    // Asks for the OTP code and signs with it
    public void requestOtp(final Long userId, final Long entityId, final List<Long> requestIds, final OperationCode operationCode, final SignatureMethod signMethod, final boolean onlySigning) {
        new SmsOtpDialog();
        SmsOtpDialog.SmsOtpDialogBuilder builder = SmsOtpDialog.newBuilder();
        builder.setOtpType(signMethod);
        BaseOtpDialog dialog = builder.build();

        // Entering the code closes the dialog and signs; closing the dialog leaves the selection
        // unsigned.
        dialog.setListener(new BaseOtpDialog.OtpDialogListener() {
            @Override
            public void onCodeEntered(String otpCode) {
                dismissCurrentFragment();
                signWithOtp(userId, entityId, requestIds, operationCode, otpCode, signMethod, onlySigning);
            }

            @Override
            public void onClosed() {
            }
        });
        showFragment(dialog);
    }

    /**
     * Cosign flow: the login dialog collects username and password, and prepareCosign then fetches
     * that account's certificates.
     */
    public void startCertificateSign(boolean onlySigning) {
        cardSigning = onlySigning;
        new CosignDialogFragment();
        final CosignDialog dialog = CosignDialogFragment.builder().build();
        dialog.setListener(new CosignDialog.CosignDialogListener() {
            @Override
            public void onContinue(String username, String password) {
                dismissCurrentFragment();
                prepareCosign(username, password, onlySigning);
            }

            @Override
            public void onCancel() {
            }
        });
        showFragment(dialog);
    }

    /**
     * Offers the p12 certificates that SignFacade lists, in certificate mode; the choice returns
     * through buildDialogConfig.
     */
    public void signPlatform(boolean onlySigning) {
        cardSigning = onlySigning;
        showCertificates(SignFacade.listP12Certificates(this), SignMode.CERT);
    }

    /**
     * A non-empty certificate list opens the selection dialog, which also closes the progress
     * dialog; an empty list shows the prepare error.
     */
    public void prepareCosign(final String username, final String password, final boolean onlySigning) {
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_preparing_sign));
        try {
            ArrayList<CosignCertificate> response = InboxApiClient.getInstance().prepareCosign(this, username, password);
            if (response.size() > 0) {
                showCosignCertificates(username, password, response, onlySigning);
            } else {
                showErrorSnackbar(getString(R.string.inbox_error_preparing_sign));
            }
        } catch (NetworkException e) {
            onPrepareError(e);
        }
    }

    /**
     * Signs the checked signable ids with the chosen Cosign certificate code and SMS code for the
     * selected row's entity, then approves the approvable ids unless onlySigning.
     */
    public void signCosignWithCertificate(String username, String password, CosignCertificate item, String smsCode, final boolean onlySigning) {
        showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_signing_single));
        User user = AppPreferences.getInstance().getUser(getApplicationContext());
        ResponseBody signResponse = null;
        try {
            List<Long> signIds = getSignableIds();
            signResponse = InboxApiClient.getInstance().cosign(this, user.getUserId(), getSelectedDrawerItem().getId(), signIds, username, password, smsCode, item.getCode());
            if (onlySigning) {
                onSignSuccess(signResponse);
            } else {
                ResponseBody response = InboxApiClient.getInstance().approveRequests(this, AppPreferences.getInstance().getUserId(this), getApprovableIds(), getSelectedDrawerItem().getId());
                onSignAndApproveSuccess(signResponse, response);
            }
        } catch (NetworkException e) {
            onSignError(e, signResponse != null);
        }
    }

    /**
     * Builds the success URL from the stored server URL and asks the server for a Fortress page
     * for the signable ids, then opens it. Only servers that support 3.0.0 receive the entity id.
     */
    public void startFortressSignFlow(final boolean onlySigning) {
        cardSigning = onlySigning;
        String successUrl;
        showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_preparing_sign));
        successUrl = AppPreferences.getInstance().getServerUrl(this) + "/fortressServlet";
        String version = AppPreferences.getInstance().getSettings(getApplicationContext()).getVersion();
        try {
            UrlResponse response;
            if (InboxHelper.getInstance().isVersionSupported(version, "3.0.0")) {
                response = InboxApiClient.getInstance().prepareSignFortress(this, AppPreferences.getInstance().getUserId(this).longValue(), getSignableIds(), successUrl, getSelectedDrawerItem().getId());
            } else {
                response = InboxApiClient.getInstance().prepareSignFortressLegacy(this, AppPreferences.getInstance().getUserId(this).longValue(), getSignableIds(), successUrl);
            }
            openFortressWeb(response, onlySigning);
        } catch (NetworkException e) {
            onFortressPrepareError(e);
        }
    }

    /**
     * Asks the server to send a code by SMS or mail for the signable ids. The returned operation
     * code ties the later code entry to this request. Any other method gives a null operation code
     * and a not-supported message.
     */
    public void startOtpSign(final SignatureMethod signatureMethod, boolean onlySigning) {
        cardSigning = onlySigning;
        showDialog(getString(R.string.inbox_global_loading), this.getString(R.string.inbox_progress_preparing_sign));
        try {
            List<Long> requestIds = getSignableIds();
            Long userId = AppPreferences.getInstance().getUserId(this);
            Long entityId = getSelectedDrawerItem().getId();
            OperationCode operationCode = null;
            if (signatureMethod == SignatureMethod.SMS_OTP) {
                operationCode = InboxApiClient.getInstance().prepareSignWithOtpSms(this.getApplicationContext(), userId, entityId, requestIds);
            } else if (signatureMethod == SignatureMethod.MAIL_OTP) {
                operationCode = InboxApiClient.getInstance().prepareSignOtpMail(this.getApplicationContext(), userId, entityId, requestIds);
            }
            if (operationCode != null) {
                requestOtp(userId, entityId, requestIds, operationCode, signatureMethod, onlySigning);
            } else {
                showErrorSnackbar(getString(R.string.not_supported));
            }
        } catch (NetworkException e) {
            onPrepareError(e);
        }
    }

    /**
     * Fills the open reject dialog and switches it from waiting to showing its content.
     */
    public void setRejectReasons(ArrayList<ActionReason> reasons) {
        rejectDialog.setRejectReasons(reasons);
        rejectDialog.showContent();
    }

    public void refreshDrawer() {
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Resets each drawer row's badge to 0 and then sets it from the server counts. An entity row
     * gets the count whose entityId matches its id; the inbox row with no id gets the inbox total;
     * the waiting and expired rows get their totals. Missing counts leave 0. A single-entity inbox
     * row has an id, so it shows that entity's count rather than the total.
     */
    public void loadCounts() {
        try {
            InboxCounts counts = InboxApiClient.getInstance().countRequestsByUser(getApplicationContext(), AppPreferences.getInstance().getUserId(this));
            if (counts != null) {
                for (int i = 0; i < drawerItems.size(); i++) {
                    ListItem listItem = drawerItems.get(i);
                    listItem.setSize(0);
                    if (counts.getInboxEntitiesCount() != null && listItem.getId() != null) {
                        for (EntityCount entityCount : counts.getInboxEntitiesCount()) {
                            if (listItem.getId().equals(entityCount.getEntityId()) && entityCount.getCount() != null) {
                                listItem.setSize(entityCount.getCount().intValue());
                            }
                        }
                    }
                    if (InboxFolder.INBOX.getKey().equals(listItem.getSubtitle()) && listItem.getId() == null && counts.getInboxCount() != null) {
                        listItem.setSize(counts.getInboxCount().intValue());
                    }
                    if (InboxFolder.WAITING.getKey().equals(listItem.getSubtitle()) && counts.getWaitingCount() != null) {
                        listItem.setSize(counts.getWaitingCount().intValue());
                    }
                    if (InboxFolder.EXPIRED.getKey().equals(listItem.getSubtitle()) && counts.getExpiredCount() != null) {
                        listItem.setSize(counts.getExpiredCount().intValue());
                    }
                }
                refreshDrawer();
            }
        } catch (NetworkException e) {
            handleNetworkError(e, "", TalviVanActivity.FeedbackType.NONE);
        }
    }

    /**
     * Counts through the folder list: fetches up to 500 requests of the folder and counts the
     * unread ones. Every row with that folder key gets the number, entity rows included for INBOX.
     */
    @Deprecated
    public void loadCountFor(final InboxFolder item) {
        try {
            List<Notification> response = InboxApiClient.getInstance().getFolderRequests(this, AppPreferences.getInstance().getUserId(this), item.getKey(), 500L, null);
            if (response != null) {
                int unread = 0;
                for (Notification message : response) {
                    if (message.isUnread()) {
                        unread++;
                    }
                }
                for (ListItem listItem : drawerItems) {
                    if (listItem.getSubtitle().equals(item.getKey())) {
                        listItem.setSize(unread);
                        refreshDrawer();
                    }
                }
            }
        } catch (NetworkException e) {
            handleNetworkError(e, "", TalviVanActivity.FeedbackType.NONE);
        }
    }

    /**
     * Reads the Fortress outcome, where result holds the certificate serial number. Bundle.getLong
     * returns 0 when entity_id is missing, so entityId is never null here.
     */
    void handleSignResult(Intent data) {
        if (data != null && data.hasExtra("result")) {
            // Get extras
            Bundle extras = data.getExtras();
            String certificateSerialNumber = extras.getString("result");
            boolean onlySigning = extras.getBoolean("only_signing");
            Long entityId = extras.getLong("entity_id");
            showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_signing_single));
            signIds(getSignableIds(), certificateSerialNumber, entityId, onlySigning);
        }
    }

    /**
     * Hides the bar, unchecks select-all and clears both flags on the visible list.
     */
    public void hideSelection() {
        selectionCard.setVisibility(View.GONE);
        if (selectAllItem != null) {
            selectAllItem.setChecked(false);
        }
        setAllSelected(false);
    }

    /**
     * Shows the reject dialog first and fills it once the reasons load; on failure the dialog is
     * dismissed.
     */
    public void loadRejectReasonsAndShow() {
        openRejectDialog();
        loadRejectReasonsList();
    }

    public void loadRejectReasonsList() {
        try {
            List<ActionReason> reasons = InboxApiClient.getInstance().getRejectReasons(this);
            rejectReasons = new ArrayList<>();
            rejectReasons.addAll(reasons);
            setRejectReasons(rejectReasons);
        } catch (NetworkException e) {
            onRejectReasonsError(e);
        }
    }

    public void onActionButtonClicked() {
        approveSelected();
    }

    /**
     * dialog is an inherited field; it is closed when visible before the keychain certificate is
     * prepared with no password.
     */
    public void signWithKeychain(CertificateInfo certificateInfo, boolean onlySigning) {
        if (dialog.isVisible()) {
            dialog.dismiss();
        }
        showDialog(getString(R.string.inbox_global_loading), getString(R.string.inbox_progress_preparing_sign));
        prepareSign(certificateInfo, null, onlySigning);
    }

    /**
     * Returning from the detail screen (code 100) with a cancelled result marks the viewed message
     * read locally, without a reload, and refreshes the counts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (messages != null && data != null && requestCode == 100 && resultCode == RESULT_CANCELED) {
            // Set only that request to read
            long messageId = data.getLongExtra("activityMessageId", 0L);
            for (Notification loopItem : messages) {
                // getId() returns a Long, so equals boxes messageId and compares by value.
                if (loopItem.getId().equals(messageId)) {
                    loopItem.setUnread(false);
                }
            }
            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
            loadMessageCounts();
        }
    }

    /**
     * Back closes the open layers one at a time: first the drawer, then the selection, and only
     * then asks to exit.
     */
    @Override
    public void onBackPressed() {
        // If the drawer is open back will close it
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        // If the selection bar is visible back closes it and deselects all the items
        if (selectionCard.getVisibility() == View.VISIBLE) {
            setAllSelected(false);
            if (selectAllItem != null && selectAllItem.isChecked()) {
                selectAllItem.setChecked(false);
            }
            messageAdapter.notifyDataSetChanged();
            selectionCard.setVisibility(View.GONE);
            return;
        }
        confirmExit();
    }

    /**
     * Runs again after each invalidateOptionsMenu from a drawer change. Inbox rows get the menu
     * with the select-all checkbox, and other rows get a menu without it. The search view is set
     * up each time and passes every text change to onSearchQuery; submit is not consumed, and
     * closing the search clears the filter.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (isInboxSelected()) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            tintMenuItems(menu);
            selectAllItem = menu.findItem(R.id.action_select_all);
            selectAllItem.setCheckable(true);
        } else {
            // Set null because the select button should only appear when we are at inbox option
            selectAllItem = null;
            getMenuInflater().inflate(R.menu.menu_main_no_check, menu);
            tintMenuItems(menu);
        }
        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return onSearchQuery(newText);
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                clearFilter();
                return false;
            }
        });
        setupSearchView(searchView);
        return true;
    }

    /**
     * Styles the search field with the accent color for text and hint and with a lighter tint,
     * factor 0.3, of the same color for the border.
     */
    public void setupSearchView(SearchView searchView) {
        int accentColor = ThemeHelper.getInstance(getApplicationContext()).getAccentColor();

        // Lighter tint of the accent color
        int searchColor = ThemeHelper.getInstance(getApplicationContext()).getTintedColor(accentColor, 0.3F);

        SearchViewStyler searchViewStyler = new SearchViewStyler();
        searchViewStyler.setTextColor(accentColor);
        searchViewStyler.setBorderColor(searchColor);
        searchViewStyler.setHintColor(accentColor);
        searchViewStyler.applyTo(searchView);
    }

    /**
     * Select-all flips its own check state and sets approved to match on every item, or on every
     * filtered item while searching. It always passes signed as true, so selection mode stays on
     * even when unchecking. With no messages the tap is ignored, and every item returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            if (messages != null && messages.size() > 0) {
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                selectAll(item.isChecked(), true);
            }
        }
        return true;
    }

    /**
     * Request code 100 is the storage permission request. When it is granted, method choice
     * restarts, including approval when any approvable items are checked.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getApprovableIds().size() > 0) {
                    chooseSignMethod(false);
                } else {
                    chooseSignMethod(true);
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStoragePermissionDenied();
            } else {
                showStoragePermissionRationale();
            }
        }
    }
}
