/*
 * Runs the MIDlet's whole phone client for sharing travels: logging in, searching, offering and
 * booking travels, a map, messages, friends, settings and a Bluetooth device list. Screens, items
 * and commands are built lazily by get* methods and kept in fields, so `commandAction` can route
 * each event by comparing the displayable and the command by reference. Requests go out through
 * `ServerConnection`, and replies come back through the public show* methods, which refill lists
 * and switch screens. List rows and their parallel Vectors share indexes through the
 * `selectedIndex` field. `startApp` must run first, because `showStartScreen` creates the
 * connection, the storage and the loaded settings that later handlers use.
 */
package velsabex;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Vehicle;
import unnamed.UserProfile;
import unnamed.ServerConnection;
import unnamed.ChoiceGroup;
import unnamed.Item;
import unnamed.Message;
import unnamed.DateField;
import unnamed.StringItem;
import unnamed.ServiceException;
import unnamed.VehicleListResponse;
import unnamed.GpsScreen;
import unnamed.AppUi;
import unnamed.Debug;
import unnamed.ChoiceListener;
import unnamed.TextField;
import unnamed.FeedbackListResponse;
import unnamed.Alert2;
import unnamed.SplashScreen;
import unnamed.BluetoothManager;
import unnamed.Form;
import unnamed.Commands;
import unnamed.Configuration;
import unnamed.Travel;
import unnamed.Stop;
import unnamed.Notification;
import unnamed.MapCanvas;
import unnamed.MessageListResponse;
import unnamed.Strings;
import unnamed.Settings;
import unnamed.LoginStore;
import unnamed.TravelList;
import unnamed.TravelDetails;

/**
 * Acts as both the MIDlet and the single listener for screen commands and item commands, so each
 * screen's handling lives in one of the two `commandAction` overloads.
 */
public class MainMIDlet extends MIDlet implements ChoiceListener, CommandListener {

    /**
     * Set only by `pauseApp` and cleared at the end of `startApp`, so a later `startApp` call
     * tells a resume apart from the first start.
     */
    private boolean paused = false;
    /**
     * Created in `showStartScreen` and then used by every handler that talks to the server; it
     * stays null until `startApp` has run.
     */
    ServerConnection connection = null;
    /**
     * Holds the last search result; the rows of the search result list are appended in the same
     * order, so a row index picks the matching `Travel`.
     */
    TravelList travelList = null;
    /**
     * Holds the profile from the last login or profile reply; `viewProfileInfoCommand` clears it
     * before asking for the offerer's profile.
     */
    UserProfile selectedProfile = null;

    /**
     * Created anew each time the Bluetooth menu entry is chosen; `loadBluetoothDevices`,
     * `handleBluetoothSelection` and `startGpsSelection` read it without a null check.
     */
    BluetoothManager bluetooth = null;
    
    Configuration configuration=null;

    /**
     * Set to the logged-in profile's id by `showLoggedIn`, then sent as a string with the profile,
     * vehicle and message requests.
     */
    int sessionId = 0;

    /**
     * Maps a screen to the screen that was current when it was last shown; each `showScreen` call
     * overwrites the entry, so `goBack` returns to the most recent predecessor.
     */
    private Hashtable /* <Displayable, Displayable> */ previousScreens = new Hashtable();

    /**
     * Every command below is created on first use by its getter, except `sentMessagesCommand`,
     * which `initAlerts` creates; `commandAction` compares these fields by reference.
     */
    private Command exitCommand;
    private Command loginCommand;
    private Command viewProfileCommand;
    private Command logoutCommand;
    private Command infoCommand;
    private Command backCommand;
    private Command departureGpsCommand;
    private Command departureFromMapCommand;
    private Command searchCommand;
    private Command viewTravelCommand;
    private Command backToMenuCommand;
    private Command destinationFromMapCommand;
    private Command destinationFromMapAltCommand;
    private Command viewDetailedInfoCommand;
    private Command removeCommand;
    private Command viewProfileInfoCommand;
    private Command okCommand;
    private Command viewMapCommand;
    private Command bookCommand;
    private Command settingsCommand;
    private Command offerCommand;
    private Command unreadMessagesCommand;
    private Command sendMessageCommand;
    private Command allMessagesCommand;
    private Command sendMessageReplyCommand;
    private Command addToFavoriteCommand;
    private Command sentMessagesCommand;
    private Command viewMessageCommand;
    private Command replyCommand;
    private Command selectCommand;
    private Command addFriendCommand;
    private Command removeFriendCommand;
    private Command banFriendCommand;
    private Command bannedListCommand;
    private Command unbanCommand;
    private Command acceptRequestCommand;
    private Command denyRequestCommand;
    private Command friendRequestNotificationsCommand;
    private Command friendRequestsCommand;
    private Form loginForm;
    private TextField usernameField;
    private TextField passwordField;
    private ChoiceGroup saveChoice;
    private StringItem loginInfoItem;
    private SplashScreen splashScreen;
    private Alert2 failureAlert;
    private Form profileForm;
    private TextField usernameProfileField;
    private TextField nameField;
    private TextField surnameField;
    private TextField birthdayField;
    private ChoiceGroup genderList;
    private TextField phoneField;
    private ChoiceGroup drivingLicenseList;
    private ChoiceGroup smokerList;
    private TextField cityEditField;
    private TextField ageField;
    private TextField emailField;
    private Form mapForm;
    private StringItem searchHelpItem;
    private TextField cityField;
    private TextField stateField;
    private TextField addressField;
    private Form searchForm;
    private TextField searchDestinationField;
    private DateField fromDate;
    private TextField searchDepartureField;
    private DateField toDate;
    private Commands searchResultList;
    private Form travelForm;
    private StringItem departureItem;
    private StringItem destinationItem;
    private StringItem dateItem;
    private StringItem offeredByItem;
    private StringItem feedbackPointItem;
    private ChoiceGroup emptyChoiceList;
    private StringItem timeItem;
    private StringItem numberItem;
    private Commands bookedList;
    private Form settingsForm;
    private Form travelEditForm;
    private TextField departureEditField;
    private DateField dateEditField;
    private TextField destinationEditField;
    private ChoiceGroup requestOptionsList;
    private TextField availableSeatsField;
    private TextField notesEditField;
    private TextField estimatedTimeField;
    private DateField expirationDateField;
    private TextField deviationRadiusEditField;
    private TextField budgetField;
    private ChoiceGroup vehicleChoiceList;
    private Alert2 connectingAlert;
    private Commands welcomeMenu;
    private Form travelDetailsForm;
    private StringItem detailDepartureItem;
    private StringItem detailDestinationItem;
    private StringItem detailDateItem;
    private StringItem detailTimeItem;
    private StringItem costItem;
    private StringItem detailOfferedByItem;
    private ChoiceGroup travelOptionsList;
    private StringItem realBudgetItem;
    private StringItem realTimeItem;
    private StringItem deviationRadiusItem;
    private StringItem notesItem;
    private StringItem feedbackPointDetailItem;
    private StringItem expirationItem;
    private ChoiceGroup stagesList;
    private StringItem estimatedTimeItem;
    private ChoiceGroup reservedUsersList;
    private Commands bluetoothList;
    private Alert2 infoAlert;
    private Form messagesForm;
    private ChoiceGroup readList;
    private ChoiceGroup unreadList;
    private Form messageForm;
    private StringItem textItem;
    private StringItem senderItem;
    private StringItem receiversItem;
    private StringItem titleItem;
    private TextField receiversField;
    private TextField titleField;
    private TextField textField;
    private Form replyForm;
    private ChoiceGroup prioritaryList;
    private Form bookForm;
    private TextField bookDeviationField;
    private TextField bookNotesField;
    private TextField bookSeatsField;
    private Commands sentMessagesList;
    private Commands selectAddressList;
    private Commands friendListChoice;
    private Commands bannedListChoice;
    private Commands friendRequestNotificationsChoice;
    private Commands friendRequestsChoice;
    private Form addFriendForm;
    private TextField addFriendUsernameField;
    private ChoiceGroup settingsOptions;

    LoginStore storage = null;
    Settings settingsData = null;
    
    Travel selectedTravel = null;
    Vector friendRequestList = null;
    Vector sentFriendRequests = null;

    // Index of the item selected in the current list
    int selectedIndex;
    /**
     * Public fields that the code shown here never reads or writes.
     */
    public String pendingText = null;
    public String pendingTitle = null;

    /**
     * The friend taken from the friend, banned or request list at the selected row, just before
     * its id is sent in a friend request.
     */
    UserProfile selectedFriend = null;
    /**
     * Tells the save-position handler which field receives the map coordinates: 0 is search
     * departure, 1 is search destination, 2 is offer departure, 3 is offer destination, and -1
     * means none.
     */
    int mapReturnCase = -1;
    /**
     * The last position saved from the map canvas; it is kept after it has been copied into a
     * field.
     */
    float mapLatitude = 0;
    float mapLongitude = 0;
    /**
     * Built once by `showMap` and then reused, so its commands and its loading start happen only
     * the first time.
     */
    public MapCanvas mapCanvas = null;
    
    Command helpCommand = null;
    private Command savePositionCommand = null;

    /**
     * Replaces the Bluetooth list's rows with the device names in the order `getDeviceNames`
     * returns them, so row i matches device index i for `selectDevice`.
     */
    public void loadBluetoothDevices() {
        
        String[] deviceList=this.bluetooth.getDeviceNames();
        this.getBluetoothList().deleteAll();
                
        for(int i=0;i<deviceList.length;i++){
            this.getBluetoothList().append(deviceList[i],null);                        
        }
        
    }
    
    /**
     * Shows one generic info alert when the notification holds at least one item, without showing
     * the items; an empty notification shows nothing.
     */
    public void showNotification(Notification notification){
        
        if(notification.items.size()>0){
            showInfoMessage("You have some Notification\nGo on the site to view it.");
        }
        
    }
    
    /**
     * Filled from the Bluetooth manager's connection URL by `startGpsSelection` before the GPS
     * screen is built.
     */
    public String gpsUrl = "";

    /**
     * Removes the travel at `selectedIndex` from both `travelResult` and the booked list; both
     * stay aligned because the show*Travels methods append rows in vector order, and -1 skips the
     * removal.
     */
    public void removeSelectedTravel() {
        if (selectedIndex > -1) {
            travelResult.getTravels().removeElementAt(selectedIndex);

            //Update booked UI
            getBookedList().delete(selectedIndex);

        }
    }

    /**
     * Rebuilds `bannedUsers` alongside the list rows so that the unban command can map the
     * selected row straight to a profile; each row reads "<username> FeedBack Point <points>".
     */
    public void showBannedList(FeedbackListResponse feedback) {
        Vector feedbackPoints = feedback.users;
        // Update the  feedbacks list
        this.bannedUsers = new Vector();
        Commands list = this.getBannedList();
        list.deleteAll();
        for (int i = 0; i < feedbackPoints.size(); i++) {
            UserProfile friend = (UserProfile) feedbackPoints.elementAt(i);
            list.append(friend.getUsername() + " " + "FeedBack Point" + " " + friend.getFeedbackPoints(), null);
            this.bannedUsers.addElement(friend);
        }
        // Passing no alert records the current screen as this list's predecessor before switching
        // to it.
        showScreen(null, list);
    }

    /**
     * Fills the incoming friend request list and `friendRequestList` in the same order, so the
     * accept and deny commands index both by the selected row.
     */
    public void showFriendRequestNotifications(FeedbackListResponse feedback) {
        Vector requests = feedback.users;
        // Update the  feedbacks list
        this.friendRequestList = new Vector();
        Commands list = this.getFriendRequestNotificationsList();
        list.deleteAll();
        for (int i = 0; i < requests.size(); i++) {
            UserProfile request = (UserProfile) requests.elementAt(i);
            list.append(request.getUsername() + " " + "FeedBack Point" + " " + request.getFeedbackPoints(), null);
            friendRequestList.addElement(request);
        }
        showScreen(null, list);
    }

    /**
     * Fills the sent friend request list and `sentFriendRequests` row for row, using the same
     * label format as the friend list.
     */
    public void showSentFriendRequests(FeedbackListResponse feedback) {
        Vector requests = feedback.users;
        // Update the  feedbacks list
        this.sentFriendRequests = new Vector();
        Commands list = this.getFriendRequestsList();
        list.deleteAll();
        for (int i = 0; i < requests.size(); i++) {
            UserProfile request = (UserProfile) requests.elementAt(i);
            list.append(request.getUsername() + " " + "FeedBack Point" + " " + request.getFeedbackPoints(), null);
            sentFriendRequests.addElement(request);
        }
        showScreen(null, list);
    }

    /**
     * Appends the time as year-month-day, a "T", then hour:minute:second, using the calendar's
     * time zone, and pads each field except the year to two digits. The calendar's month is
     * zero-based, so MONTH 2 becomes 3 and is written "03", and hour 9 is written "09". A null
     * time appends nothing, which leaves the buffer empty.
     */
    private void appendDateTime(Calendar cal, StringBuffer buffer, Date time) {
        if (time != null) {
            cal.setTime(time);
            buffer.append(cal.get(Calendar.YEAR));
            buffer.append("-");
            int tmpInt = cal.get(Calendar.MONTH) + 1;
            if (tmpInt < 10) {
                buffer.append("0");
            }
            buffer.append(tmpInt);
            buffer.append("-");
            tmpInt = cal.get(Calendar.DAY_OF_MONTH);
            if (tmpInt < 10) {
                buffer.append("0");
            }
            buffer.append(tmpInt);
            buffer.append("T");
            tmpInt = cal.get(Calendar.HOUR_OF_DAY);
            if (tmpInt < 10) {
                buffer.append("0");
            }
            buffer.append(tmpInt);
            buffer.append(":");
            tmpInt = cal.get(Calendar.MINUTE);
            if (tmpInt < 10) {
                buffer.append("0");
            }
            buffer.append(tmpInt);
            buffer.append(":");
            tmpInt = cal.get(Calendar.SECOND);
            if (tmpInt < 10) {
                buffer.append("0");
            }
            buffer.append(tmpInt);
        }
    }

    /**
     * Shows the screen recorded as the predecessor of the current one and does nothing when there
     * is none. Because `showScreen` records again, pressing back twice swaps between the same two
     * screens.
     */
    private void goBack() {
        Displayable current = getDisplay().getCurrent();
        if (current != null) {
            Displayable previous = (Displayable) previousScreens.get(current);
            if (previous != null) {
                showScreen(null, previous);
            }
        }
    }

    /**
     * Creates `sentMessagesCommand` here instead of in a getter, and `getMessagesForm` adds that
     * field directly, so this must run before the messages form is built; the failure alert stays
     * up until the user dismisses it.
     */
    private void initAlerts() {
        sentMessagesCommand = new Command("Get Sent Messages", Command.SCREEN, 0);
        this.failureAlert = new Alert2("Failure", "Error,Login Failed", null, AlertType.INFO);
        this.failureAlert.setTimeout(Alert2.FOREVER);

    }

    /**
     * Creates the connection and storage and loads the settings, then either starts an automatic
     * login or shows the login form. This only starts the login request; the outcome is handled
     * elsewhere.
     */
    public void showStartScreen() {

        connection = new ServerConnection(this);
        storage = new LoginStore();
        this.settingsData=this.storage.loadSettings();
        
        if (this.settingsData.autoLogin) {
            
            // Automatic login needs both a saved password and stored credentials; when either is
            // missing, the flag is cleared so the manual path below runs.
            if (this.settingsData.savePassword && this.storage.hasCredentials()) {
                // Puts the connecting alert up before the request, so the user sees it while the
                // login is in progress.
                showScreen(getConnectingAlert(), null);
                try {
                    connection.login(storage.getUsername(), storage.getPassword());
                } catch (Exception err) {
                    // Only the start of the login can fail here; the alert appears over whatever
                    // screen is current.
                    showErrorMessage("Error " + err);
                }
            } else {
                // Cleared only in memory; the stored settings keep their value until the settings
                // form is saved.
                this.settingsData.autoLogin=false;
            }
        }
        
        // Reached both when automatic login is off and when its preconditions failed above.
        if(this.settingsData.autoLogin == false){
            
            showScreen(null, getLoginScreen());
            if(this.settingsData.savePassword) System.out.println("Salvataggio password effettuata");
            if (this.settingsData.savePassword && this.storage.hasCredentials()) {
                System.out.println("Entrato recupero username e password");
                usernameField.setString(storage.getUsername());
                passwordField.setString(storage.getPassword());
                // Ticks the first and only "Save" entry, so logging in again saves the same
                // credentials once more.
                getSaveChoice().setSelectedIndex(0, true);                
            }
            
        }
        
    }
    
    /**
     * Left empty, so resuming after a pause keeps whatever screen the display already holds.
     */
    public void resumeScreen() {
    }
    
    /**
     * Records the current screen as the new screen's predecessor before switching, which is what
     * `goBack` uses later. A null current or target skips the record. With an alert, `Alert2.show`
     * receives the screen to show after the alert.
     */
    public void showScreen(Alert2 alert, Displayable screen) {
        Display display = getDisplay();
        Displayable current = display.getCurrent();

        if (current != null && screen != null) {
            previousScreens.put(screen, current);
        }
        if (alert == null) {
            AppUi.setCurrent(display, screen);
        } else {
            Alert2.show(display, alert, screen);
        }
    }
    
    /**
     * Calls `Display.getDisplay` for this MIDlet on each use instead of keeping the result in a
     * field.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Clears the display first, then runs the empty `destroyApp`, then tells the platform the
     * MIDlet has ended.
     */
    public void exitApp() {
        showScreen(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started. Checks whether the MIDlet have
     * been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // These static fields are set on every start, resume included, before any screen is built,
        // because `showScreen` and the menu styles go through `AppUi`.
        AppUi.display = Display.getDisplay(this);
        Debug.display = AppUi.display;
        AppUi.midlet = this;

        // `paused` can only be true after `pauseApp`, so the first call always runs `initAlerts`
        // and then `showStartScreen`, in that order.
        if (paused) {
            resumeScreen();
        } else {
            initAlerts();
            showStartScreen();
        }
        paused = false;
    }

    /**
     * Copies the travel's summary into the travel form; the id and the feedback points become
     * strings by concatenation with an empty string.
     */
    public void fillTravelForm(Travel travel) {

        this.getNumberItem().setText("" + travel.getId());
        //departure
        this.getDepartureItem().setText(travel.getDeparture());

        //destination
        this.getDestinationItem().setText(travel.getDestination());

        //offeredDate
        this.getDateItem().setText(travel.getDate());

        //offeredBy
        this.getOfferedByItem().setText(travel.getOfferedBy());

        //availableTime
        this.getTimeItem().setText(travel.getTime());

        //feedBackPointsNumber;
        this.getFeedbackPointItem().setText("" + travel.getFeedbackPoints());
    }

    /**
     * Routes screen commands by first matching the displayable, then the command. Most branches
     * only start a server request, and its reply arrives later through a show* method. A
     * `ServiceException` from any request becomes an error alert over the current screen; other
     * exceptions are not caught here.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            if (displayable == addFriendForm) {
                if (command == addFriendCommand) {
                    // Sends the typed username together with the logged-in `username` set by
                    // `showLoggedIn`.
                    connection.addFriend(username, this.getAddFriendUsernameField().getString());
                } else if (command == backCommand) {
                    this.showScreen(null, this.getFriendList());
                }
            } else if (displayable == bannedListChoice) {
                if (command == Commands.SELECT_COMMAND) {
                    handleBannedList();
                } else if (command == backCommand) {
                    this.showScreen(null, this.getFriendList());
                } else if (command == unbanCommand) {
                    // `bannedUsers` was filled in row order by `showBannedList`, so the selected
                    // row indexes it directly; -1 means no row is selected.
                    selectedIndex = getBannedList().getSelectedIndex();
                    if (selectedIndex > -1) {
                        selectedFriend = (UserProfile) this.bannedUsers.elementAt(selectedIndex);
                        connection.unbanFriend(username, "" + selectedFriend.getId());
                    }
                }
            } else if (displayable == bluetoothList) {
                if (command == Commands.SELECT_COMMAND) {
                    handleBluetoothSelection();
                } else if (command == selectGpsCommand) {
                }
            } else if (displayable == bookForm) {
                if (command == backCommand) {
                    showScreen(null, getWelcomeMenu());
                } else if (command == bookCommand) {
                    // Books the travel held in `selectedTravel`, set when it was opened from a
                    // list, and sends the seats, deviation and notes strings exactly as typed.
                    connection.book(username, "" + this.selectedTravel.getId(), this.selectedTravel.getDeparture(), this.selectedTravel.getDestination(), this.getBookSeatsField().getString(), this.getBookDeviationField().getString(), this.getBookNotesField().getString());
                    // Puts the connecting alert over the book form, so the book form stays the
                    // screen under the alert.
                    showScreen(this.getConnectingAlert(), this.getBookForm());
                }
            } else if (displayable == bookedList) {
                if (command == Commands.SELECT_COMMAND) {
                    handleBookedSelection();
                } else if (command == backCommand) {
                    showScreen(null, getWelcomeMenu());
                } else if (command == removeCommand) {
                    // The row itself is not deleted here; `removeSelectedTravel` and
                    // `removeBookedTravel` later delete by the `selectedIndex` stored on this
                    // line.
                    selectedIndex = this.getBookedList().getSelectedIndex();
                    if (selectedIndex != -1) {
                        selectedTravel = (Travel) this.travelResult.getTravels().elementAt(selectedIndex);
                        connection.removeBooking(username, "" + selectedTravel.getId());
                    }
                } else if (command == viewTravelCommand) {
                    selectedIndex = this.getBookedList().getSelectedIndex();

                    if (selectedIndex != -1) {
                        // `travelResult` holds whichever list last filled this screen, whether
                        // booked, offered or favorites, so the same row index is valid for all
                        // three.
                        selectedTravel = (Travel) this.travelResult.getTravels().elementAt(selectedIndex);
                        this.fillTravelForm(selectedTravel);
                        this.showScreen(null, getTravelForm());
                    }

                }
            } else if (displayable == travelDetailsForm) {
                if (command == backCommand) {
                    showScreen(null, getTravelForm());
                } else if (command == bookCommand) {
                    showScreen(null, getBookForm());
                }
            } else if (displayable == friendListChoice) {
                if (command == Commands.SELECT_COMMAND) {
                    handleFriendSelection();
                } else if (command == addFriendCommand) {
                    this.showScreen(null, this.getAddFriendForm());
                } else if (command == backCommand) {
                    showScreen(null, getWelcomeMenu());
                } else if (command == banFriendCommand) {
                    selectedIndex = this.getFriendList().getSelectedIndex();
                    if (selectedIndex > -1) {
                        // `friendList` is filled in row order by `showFriendList`, which keeps the
                        // selected row and the profile in step.
                        selectedFriend = (UserProfile) this.friendList.elementAt(selectedIndex);
                        connection.banFriend(username, "" + selectedFriend.getId());
                    }
                } else if (command == friendRequestNotificationsCommand) {
                    connection.requestFriendRequestNotifications(username);
                    // The connecting alert is shown after the request starts; the friend request
                    // list later replaces it.
                    this.showScreen(null, this.getConnectingAlert());
                } else if (command == removeFriendCommand) {
                    selectedIndex = this.getFriendList().getSelectedIndex();
                    if (selectedIndex > -1) {
                        selectedFriend = (UserProfile) this.friendList.elementAt(selectedIndex);
                        connection.removeFriend(username, "" + selectedFriend.getId());
                    }
                } else if (command == friendRequestsCommand) {
                    connection.requestFriendRequests(username);
                    this.showScreen(null, this.getConnectingAlert());
                } else if (command == bannedListCommand) {
                    // No connecting alert is shown for the banned list; `showBannedList` switches
                    // screens when the reply arrives.
                    connection.requestBannedList(username);
                }
            } else if (displayable == friendRequestNotificationsChoice) {
                if (command == Commands.SELECT_COMMAND) {
                    handleFriendRequestNotifications();
                } else if (command == acceptRequestCommand) {
                    selectedIndex = this.getFriendRequestNotificationsList().getSelectedIndex();
                    if (selectedIndex > -1) {
                        // `friendRequestList` matches the rows of the request notification list
                        // one for one, so the selected row gives the sender's profile.
                        selectedFriend = (UserProfile) friendRequestList.elementAt(selectedIndex);
                        connection.acceptFriendRequest(username, "" + selectedFriend.getId());
                    }
                } else if (command == backCommand) {
                    this.showScreen(null, this.getFriendList());
                } else if (command == denyRequestCommand) {
                    selectedIndex = this.getFriendRequestNotificationsList().getSelectedIndex();
                    if (selectedIndex > -1) {
                        selectedFriend = (UserProfile) friendRequestList.elementAt(selectedIndex);
                        connection.denyFriendRequest(username, "" + selectedFriend.getId());
                    }
                }
            } else if (displayable == friendRequestsChoice) {
                if (command == Commands.SELECT_COMMAND) {
                    handleFriendRequests();
                } else if (command == backCommand) {
                    showScreen(null, getFriendList());
                }
            } else if (displayable == selectAddressList) {
                if (command == Commands.SELECT_COMMAND) {
                    handleSelectAddress();
                } else if (command == selectCommand) {
                    Form nextForm = null;

                    // the form that asked for the address decides where to return
                    if (ServerConnection.addressTarget > 0) {

                        // Target 1 returns to the search form, 4 to the offer form and 5 to the
                        // book form; any other positive value leaves `nextForm` null.
                        if (ServerConnection.addressTarget == 1) {
                            nextForm = getSearchForm();
                        }
                        if (ServerConnection.addressTarget == 4) {
                            nextForm = this.getTravelEditForm();
                        }
                        if (ServerConnection.addressTarget == 5) {
                            nextForm = this.getBookForm();
                        }
                    } else {
                        nextForm = getMapForm();
                    }

                    // Row 0 only returns to the calling form, and each later row maps to the
                    // address one position earlier, so row 3 calls `selectAddress(2)`.
                    if (selectAddressList.getSelectedIndex() > 0) {
                        connection.selectAddress(selectAddressList.getSelectedIndex() - 1);
                    } else {
                        showScreen(null, nextForm);
                    }

                }
            } else if (displayable == welcomeMenu) {
                if (command == Commands.SELECT_COMMAND) {
                    handleMainMenu();
                } else if (command == exitCommand) {
                    exitApp();
                } else if (command == logoutCommand) {
                    // Only switches to the login screen; `username`, `sessionId` and the saved
                    // credentials are left as they are.
                    showScreen(null, getLoginScreen());
                }
            } else if (displayable == travelEditForm) {
                if (command == backCommand) {
                    showScreen(null, getWelcomeMenu());
                } else if (command == departureGpsCommand) {
                } else if (command == departureFromMapCommand) {
                    // Stores the target before opening the map form, so the later save-position
                    // command knows to fill the offer's departure field.
                    mapReturnCase = 2;
                    showScreen(null, getMapForm());
                } else if (command == offerCommand) {
                    // Returns -1 when the vehicle popup is empty, for example before any vehicle
                    // reply has filled it.
                    int vehicleIndex = this.getVehicleList().getSelectedIndex();
                    if (vehicleIndex == -1) {
                        showErrorMessage("No vehicle to offer the travel with");
                        return;
                    }
                    // `vehicleList` was filled by `showVehicleList` in the same order as the popup
                    // entries.
                    Vehicle vehicle = (Vehicle) this.vehicleList.elementAt(vehicleIndex);

                    Date date = this.getDateEditItem().getDate();
                    Calendar cal = Calendar.getInstance();
                    StringBuffer dateBuffer = new StringBuffer();
                    StringBuffer expirationDateBuffer = new StringBuffer();
                    
                    // The check below works like this: if the vehicle has 4 seats, 5 fails and 4
                    // passes; if the vehicle has 0 seats, 7 passes; 0 passes because it is not
                    // negative; an empty field becomes -1 and fails.
                    int seats;
                    try {
                        seats=Integer.parseInt(this.getAvailableSeatsField().getString());
                    } catch (NumberFormatException e) {
                        seats=-1; // an empty field fails the check below
                    }

                    // a vehicle with 0 seats has no upper limit
                    if (seats < 0 || (seats > vehicle.getSeats() && vehicle.getSeats() != 0)) {
                        showErrorMessage("Error in number of aviable seats,seats have to do grether than 0,and for this vehicle minor of ");
                    } else {
                        // One Calendar is reused for both dates, which is fine because `setTime`
                        // replaces its state before each format; a null date sends an empty
                        // string.
                        this.appendDateTime(cal, dateBuffer, date);
                        this.appendDateTime(cal, expirationDateBuffer, this.getExpirationDateItem().getDate());

                        // The indexes follow the order of entries in `getRequestOptionsList`: 0 is
                        // license, 1 is smokers, 2 is repetition and 3 is draft.
                        boolean acceptSmokers = this.getRequestOptionsList().isSelected(1);
                        boolean licenseRequested = this.getRequestOptionsList().isSelected(0);
                        boolean repetitionFrequency = this.getRequestOptionsList().isSelected(2);
                        boolean draft = this.getRequestOptionsList().isSelected(3);

                        // The seats are sent as the typed string, not as the parsed number; the
                        // parse above only gates the request.
                        connection.offerTravel(this.username, this.getDepartureEditField().getString(), this.getDestinationEditField().getString(), dateBuffer.toString(), this.getAvailableSeatsField().getString(), this.getNotesEditField().getString(), this.getDeviationRadiusEditField().getString(), -1, vehicle.getId(), vehicle.getModel(), repetitionFrequency, this.getEstimatedTimeField().getString(), this.getBudgetField().getString(), draft, expirationDateBuffer.toString(), licenseRequested, acceptSmokers);
                    }
                } else if (command == destinationFromMapAltCommand) {
                } else if (command == destinationFromMapCommand) {
                    mapReturnCase = 3;
                    showScreen(null, getMapForm());
                }
            } else if (displayable == loginForm) {
                if (command == loginCommand) {

                    // Saves only when "Save" is ticked; leaving it unticked neither clears stored
                    // credentials nor resets `savePassword`.
                    if (getSaveChoice().isSelected(0)) {
                        System.out.println("Salvataggio password");
                        this.settingsData.savePassword=true;
                        storage.saveSettings(this.settingsData);
                        storage.saveCredentials(usernameField.getString(), passwordField.getString());
                    }
                    // The connecting alert goes up before the login request, because the reply may
                    // replace the screen at any time.
                    this.showScreen(null, this.getConnectingAlert());
                    this.connection.login(usernameField.getString(), passwordField.getString());

                } else if (command == exitCommand) {
                    exitApp();
                }
            } else if (displayable == mapForm) {
                if (command == backToMenuCommand) {
                    showScreen(null, this.getWelcomeMenu());
                } else if (command == viewMapCommand) {
                    // Reads the map form's own fields directly; the reply leads to the address
                    // list, whose row 0 returns here.
                    connection.searchAddress(this.username, this.stateField.getString(), this.cityField.getString(), this.addressField.getString());
                }
            } else if (displayable == messageForm) {
                if (command == backCommand) {
                    // Back from the compose form goes to the message view, not to the message
                    // lists.
                    showScreen(null, getReplyForm());
                } else if (command == sendMessageReplyCommand) {
                    // The alert goes up over the compose form first, and the form stays underneath
                    // while the message is sent.
                    showScreen(this.getConnectingAlert(), getMessageForm());
                    connection.sendMessage(this.username, this.getReceiversField().getString(), this.getTitleField().getString(), this.getTextField().getString(), this.getPrioritaryList().isSelected(0));
                }
            } else if (displayable == profileForm) {
                if (command == backCommand) {
                    goBack();
                } else if (command == infoCommand) {
                }
            } else if (displayable == searchResultList) {
                if (command == Commands.SELECT_COMMAND) {
                    handleSearchResult();
                } else if (command == backCommand) {
                    // Clears the old rows before returning, so a new search never shows stale
                    // results while its reply is pending.
                    searchResultList.deleteAll();
                    showScreen(null, getSearchForm());
                } else if (command == viewTravelCommand) {
                    // Uses `travelList`, not `travelResult`, because these rows come from
                    // `showTravelList`.
                    selectedIndex = this.searchResultList.getSelectedIndex();
                    if (selectedIndex != -1) {
                        selectedTravel = (Travel) this.travelList.getTravels().elementAt(selectedIndex);
                        this.fillTravelForm(selectedTravel);
                        this.showScreen(null, getTravelForm());
                    }
                }
            } else if (displayable == searchForm) {
                if (command == backToMenuCommand) {
                    showScreen(null, this.getWelcomeMenu());
                } else if (command == searchCommand) {
                    // Shows the result list at once; `showTravelList` fills it later without
                    // switching screens.
                    showScreen(null, this.getSearchResultList());
                    Date date = this.getFromDateField().getDate();
                    Calendar cal = Calendar.getInstance();
                    StringBuffer buffer = new StringBuffer();
                    StringBuffer toBuffer = new StringBuffer();
                    int tmpInt = 0;

                    // Formats only year-month-day, with no time, unlike `appendDateTime`; day 7 is
                    // written "07", and a null date sends an empty string.
                    if (date != null) {
                        cal.setTime(date);
                        buffer.append(cal.get(Calendar.YEAR));
                        buffer.append("-");
                        tmpInt = cal.get(Calendar.MONTH) + 1;
                        if (tmpInt < 10) {
                            buffer.append("0");
                        }
                        buffer.append(tmpInt);
                        buffer.append("-");
                        tmpInt = cal.get(Calendar.DAY_OF_MONTH);
                        if (tmpInt < 10) {
                            buffer.append("0");
                        }
                        buffer.append(tmpInt);

                    }
                    // The "to" date reuses the same Calendar and `tmpInt`; `setTime` resets the
                    // Calendar before its fields are read.
                    date = this.getToDateItem().getDate();
                    if (date != null) {
                        cal.setTime(date);
                        toBuffer.append(cal.get(Calendar.YEAR));
                        toBuffer.append("-");
                        tmpInt = cal.get(Calendar.MONTH) + 1;
                        if (tmpInt < 10) {
                            toBuffer.append("0");
                        }
                        toBuffer.append(tmpInt);
                        toBuffer.append("-");
                        tmpInt = cal.get(Calendar.DAY_OF_MONTH);
                        if (tmpInt < 10) {
                            toBuffer.append("0");
                        }
                        toBuffer.append(tmpInt);

                    }

                    connection.searchTravels(this.username, this.getSearchDepartureField().getString(), this.getSearchDestinationField().getString(), buffer.toString(), 0, 10, toBuffer.toString());
                } else if (command == departureGpsCommand) {
                } else if (command == departureFromMapCommand) {
                    mapReturnCase = 0;
                    showScreen(null, this.getMapForm());
                } else if (command == destinationFromMapAltCommand) {
                } else if (command == destinationFromMapCommand) {
                    mapReturnCase = 1;
                    showScreen(null, this.getMapForm());
                }
            } else if (displayable == sentMessagesList) {
                if (command == Commands.SELECT_COMMAND) {
                    handleSentMessage();
                } else if (command == backCommand) {
                    showScreen(null, getMessagesForm());
                }
            } else if (displayable == settingsForm) {
                if (command == backCommand) {
                    goBack();
                } else if (command == okCommand) {
                    // Index 0 is AutoLogin and index 1 is Save Password, matching the order of
                    // entries in `getSettingsOptions`.
                    settingsData.autoLogin=this.settingsOptions.isSelected(0);
                    settingsData.savePassword=this.settingsOptions.isSelected(1);
                    storage.saveSettings(settingsData);
                    showScreen(null, this.getWelcomeMenu());
                }
            } else if (displayable == messagesForm) {
                if (command == backCommand) {
                    showScreen(null, this.getWelcomeMenu());
                } else if (command == allMessagesCommand) {
                    showScreen(null, this.getConnectingAlert());
                    // The alert's text is changed after it is shown, and the same alert object is
                    // reused by many requests.
                    this.connectingAlert.setString("Waiting connection");
                    connection.requestMessages(this.username, "" + this.sessionId, 0, 40);
                } else if (command == unreadMessagesCommand) {
                    connection.requestUnreadMessages(this.username, "" + this.sessionId);
                } else if (command == sendMessageCommand) {
                    showScreen(null, this.getMessageForm());
                } else if (command == this.sentMessagesCommand) {
                    // show sent messages (Messages sent)
                    showScreen(null, this.getConnectingAlert());
                    // Asks for the same range as "all messages"; the reply fills the separate sent
                    // messages list.
                    connection.requestSentMessages(this.username, "" + this.sessionId, 0, 40);
                } else if (command == viewMessageCommand) {

                    // The list allows several ticks, so only the lowest ticked row in the unread
                    // list is used.
                    boolean[] selectedItems = new boolean[this.getUnreadList().size()];
                    this.getUnreadList().getSelectedFlags(selectedItems);
                    selectedIndex = -1;
                    for (int i = 0; i < selectedItems.length; i++) {
                        if (selectedItems[i] == true) {
                            selectedIndex = i;
                            break;
                        }
                    }

                    System.out.println("Messaggio non letto selezionato " + selectedIndex);
                    selectedMessage = null;

                    // The read list is checked only when nothing is ticked in the unread list, so
                    // unread messages take precedence.
                    if (selectedIndex == -1) {
                        //get selected item
                        selectedItems = new boolean[this.getReadList().size()];
                        this.getReadList().getSelectedFlags(selectedItems);
                        selectedIndex = -1;
                        for (int i = 0; i < selectedItems.length; i++) {
                            if (selectedItems[i] == true) {
                                selectedIndex = i;
                                break;
                            }
                        }

                        System.out.println("Messaggio letto selezionato " + selectedIndex);

                        if (selectedIndex != -1) {
                            selectedMessage = (Message) readMessages.elementAt(selectedIndex);

                        }

                    } else {
                        selectedMessage = (Message) unreadMessages.elementAt(selectedIndex);
                        // Marks the message read on the server only; the local unread list and
                        // vector keep it until a reply or `removeSelectedMessage` changes them.
                        connection.markMessageRead(this.username, selectedMessage.getId());
                    }

                    // `selectedMessage` was reset to null above, so it is non-null only when one
                    // of the two lists had a ticked row.
                    if (selectedMessage != null) {
                        System.out.println("Messaggio selezionato ");
                        this.fillMessageForm(selectedMessage);
                        showScreen(null, getReplyForm());
                    } else {
                        System.out.println("Nussun Messaggio selezionato " + selectedIndex);
                    }

                }
            } else if (displayable == travelForm) {
                if (command == addToFavoriteCommand) {
                    this.connection.addToFavorites(this.username, "" + selectedTravel.getId());
                } else if (command == backToMenuCommand) {
                    showScreen(null, getSearchResultList());
                } else if (command == bookCommand) {
                    showScreen(null, getBookForm());
                } else if (command == viewDetailedInfoCommand) {
                    showScreen(null, getConnectingAlert());
                    connection.requestTravelDetails(this.username, selectedTravel.getId());
                } else if (command == viewProfileInfoCommand) {
                    selectedProfile = null;
                    this.showScreen(this.getConnectingAlert(), this.getTravelForm());
                    connection.requestProfile(this.username, "" + this.selectedTravel.getOffererId());
                }
            } else if (displayable == replyForm) {
                if (command == backCommand) {
                    goBack();
                } else if (command == replyCommand) {
                    // Fills the compose form from the message on show: the sender becomes the
                    // receiver and the title gets "Re:" in front, so "Trip" becomes "Re:Trip".
                    this.getReceiversField().setString(this.getSenderItem().getText());
                    this.getTitleField().setString("Re:" + getTitleItem().getText());

                    showScreen(null, this.getMessageForm());
                }
            } else if (displayable == connectingAlert) {
                if (command == backCommand) {
                    // Back from the connecting alert always goes to the login screen, whatever
                    // request is still pending.
                    showScreen(null, getLoginScreen());
                } else if (command == settingsCommand) {
                    showScreen(null, this.getSettingsForm());
                }
            } else if (displayable == mapCanvas) {
                if (command == backCommand) {
                    // Stops the canvas loading before leaving, so it does not keep fetching while
                    // hidden.
                    mapCanvas.stopLoading();
                    showScreen(null, this.getMapForm());
                }
                if (command == helpCommand) {
                    showInfoMessage("Help\n1:Zoom Out\n2:Refresh\n3:Zoom In\n5:Map\\Satellite Mode\n*:Extended Menu\n0:Change Map\n#:ScaleBar");
                }
                // Copies the canvas centre into the field chosen by `mapReturnCase` as "lat,lon",
                // built by float concatenation, so 45.5 and 9.2 give "45.5,9.2", then returns to
                // that form.
                if(command == savePositionCommand){
                    
                    // Save the position into the form
                    this.mapLatitude = this.mapCanvas.getLatitude();
                    // Both values are read before the switch, so they are kept in the fields even
                    // when no target is set.
                    this.mapLongitude = this.mapCanvas.getLongitude();
                    
                    switch(this.mapReturnCase){
                        case 0:
                            //departure
                            this.getSearchDepartureField().setString(mapLatitude+","+mapLongitude);
                            this.showScreen(null, getSearchForm());
                            break;
                        case 1:
                            //destination
                            this.getSearchDestinationField().setString(mapLatitude+","+mapLongitude);
                            this.showScreen(null, getSearchForm());
                            break;
                        case 2:
                            this.getDepartureEditField().setString(mapLatitude+","+mapLongitude);
                            this.showScreen(null, getTravelEditForm());
                            break;
                        case 3:
                            this.getDestinationEditField().setString(mapLatitude+","+mapLongitude);
                            this.showScreen(null, getTravelEditForm());
                            break;
                        default:
                            break;
                            
                        
                    }
                    
                    
                    // Reset so that a later save without choosing a field again only stores the
                    // coordinates.
                    this.mapReturnCase=-1;
                }
            }
        } catch (ServiceException err) {
            // Only `ServiceException` is caught, and its message is shown over the current screen.
            showErrorMessage("Error " + err.getMessage());
        }


    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Built once with the splash, info text, username, password and "Save" items in that order,
     * with Exit and Login commands.
     */
    public Form getLoginScreen() {
        if (loginForm == null) {
            loginForm = new Form("Login", new Item[]{getSplashScreen(), getLoginInfoItem(), getUsernameField(), getPasswordField(), getSaveChoice()});
            loginForm.addCommand(getExitCommand());
            loginForm.addCommand(getLoginCommand());
            loginForm.setCommandListener(this);
        }
        return loginForm;
    }

    /**
     * Copies the sender, receivers, title and text into the read-only message view items that
     * `getReplyForm` shows.
     */
    public void fillMessageForm(Message message) {
        this.getSenderItem().setText(message.getSender());
        this.getReceiversItem().setText(message.getReceivers());
        this.getTitleItem().setText(message.getTitle());
        this.getTextItem().setText(message.getText());
    }

    /**
     * Builds the canvas on first use only, then shows it and centres it. Note that `goTo` takes
     * the longitude before the latitude.
     */
    public void showMap(float lat, float lon) {
        if (mapCanvas == null) {
            mapCanvas = new MapCanvas();
            mapCanvas.startLoading();
            mapCanvas.addCommand(getBackCommand());
            mapCanvas.addCommand(getHelpCommand());
            mapCanvas.addCommand(getSavePositionCommand());            
            mapCanvas.setCommandListener(this);

        }
        showScreen(null, mapCanvas);
        System.out.println(lat + " , " + lon);
        mapCanvas.goTo(lon, lat, 2, false);
        mapCanvas.repaint();
    }

    /**
     * Returns an initiliazed instance of loginCommand component.
     *
     * @return the initialized component instance
     */
    public Command getLoginCommand() {
        if (loginCommand == null) {
            loginCommand = new Command("Login", Command.SCREEN, 1);
        }
        return loginCommand;
    }

    public TextField getUsernameField() {
        if (usernameField == null) {
            usernameField = new TextField("Username", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return usernameField;
    }

    public TextField getPasswordField() {
        if (passwordField == null) {
            passwordField = new TextField("Password", null, 32, javax.microedition.lcdui.TextField.PASSWORD);
        }
        return passwordField;
    }

    /**
     * Holds a single "Save" entry at index 0, which starts unticked; the login handler and
     * `showStartScreen` both use that index.
     */
    public ChoiceGroup getSaveChoice() {
        if (saveChoice == null) {
            saveChoice = new ChoiceGroup("", Choice.MULTIPLE);
            saveChoice.append("Save", null);
            saveChoice.setSelectedFlags(new boolean[]{false});
            saveChoice.setFont(0, null);
        }
        return saveChoice;
    }

    /**
     * The layout flags are passed as one combined integer.
     */
    public StringItem getLoginInfoItem() {
        if (loginInfoItem == null) {
            loginInfoItem = new StringItem("", "Make login to access to , insert usr USERNAME and pwd PASSWORD to login", 0);
            loginInfoItem.setLayout(8707);
            loginInfoItem.setFont(getInfoFont());
        }
        return loginInfoItem;
    }
    /**
     * Cached by `getInfoFont` so every caller shares one bold, medium-sized system font.
     */
    Font infoFont;

    public Font getInfoFont() {

        if (infoFont == null) {
            infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        return infoFont;
    }

    public Command getLogoutCommand() {
        if (logoutCommand == null) {
            logoutCommand = new Command("Logout", Command.SCREEN, 0);
        }
        return logoutCommand;
    }

    public Command getViewProfileCommandItem() {
        if (viewProfileCommand == null) {
            viewProfileCommand = new Command(Strings.get("ViewProfile"), Command.SCREEN, 0);
        }
        return viewProfileCommand;
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }
    
    public Command getHelpCommand(){
        if(this.helpCommand==null){
            this.helpCommand=new Command("Help",Command.HELP,1);
        }
        return this.helpCommand;
    }

    public Form getProfileForm() {
        if (profileForm == null) {
            profileForm = new Form("Profile", new Item[]{getUsernameProfileField(), getGenderList(), getNameField(), getSurnameField(), getEmailField(), getCityEditField(), getDrivingOptions(), getAgeField(), getBirthdayField(), getPhoneField(), getSmokerList()});
            profileForm.addCommand(getBackCommand());
            profileForm.setCommandListener(this);
        }
        return profileForm;
    }

    public TextField getUsernameProfileField() {
        if (usernameProfileField == null) {
            usernameProfileField = new TextField("Username", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return usernameProfileField;
    }

    public TextField getNameField() {
        if (nameField == null) {
            nameField = new TextField("Name", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return nameField;
    }

    public TextField getSurnameField() {
        if (surnameField == null) {
            surnameField = new TextField("Surname", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return surnameField;
    }

    public Form getMapForm() {
        if (mapForm == null) {
            mapForm = new Form("Map", new Item[]{getStateField(), getCityField(), getAddressField()});

            mapForm.addCommand(getViewMapCommand());
            mapForm.addCommand(getBackToMenuCommand());
            mapForm.setCommandListener(this);
        }
        return mapForm;
    }

    public SplashScreen getSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen("", getLogoImage(), 3, "TripLO-A", 0);
        }
        return splashScreen;
    }
    /**
     * Cached by `getLogoImage` after the first successful load.
     */
    Image logoImage;

    /**
     * Loads the logo from the application resources. On IOException it prints the trace and
     * returns null, and because the field is still null the next call tries again.
     */
    public Image getLogoImage() {
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logo.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logoImage;
    }

    /**
     * Wires the search form with map, GPS and back commands; `commandAction` uses `mapReturnCase`
     * 0 and 1 for the two map commands.
     */
    public Form getSearchForm() {
        if (searchForm == null) {
            searchForm = new Form("Search Travel", new Item[]{getSearchHelpItem(), getSearchDepartureField(), getSearchDestinationField(), getFromDateField(), getToDateItem()});
            searchForm.addCommand(getSearchCommand());

            searchForm.addCommand(getDepartureFromMapCommand());
            searchForm.addCommand(getDepartureGpsCommand());
            searchForm.addCommand(getDestinationFromMapCommand());
            searchForm.addCommand(getDestinationFromMapAltCommand());
            searchForm.addCommand(getBackToMenuCommand());
            searchForm.setCommandListener(this);
        }
        return searchForm;
    }

    /**
     * Allows 150 characters, unlike the other location fields, which allow 32.
     */
    public TextField getSearchDepartureField() {
        if (searchDepartureField == null) {
            searchDepartureField = new TextField("Departure", null, 150, javax.microedition.lcdui.TextField.ANY);
        }
        return searchDepartureField;
    }

    /**
     * Defaults to the current time when first built; only the date part is later sent.
     */
    public DateField getFromDateField() {
        if (fromDate == null) {
            fromDate = new DateField("From Date", javax.microedition.lcdui.DateField.DATE);
            fromDate.setDate(new Date(System.currentTimeMillis()));
        }
        return fromDate;
    }

    public StringItem getSearchHelpItem() {
        if (searchHelpItem == null) {
            searchHelpItem = new StringItem("", "For restricted search insert departure,arrival,date and select search");
            searchHelpItem.setLayout(512);
        }
        return searchHelpItem;
    }

    public Command getSearchCommand() {
        if (searchCommand == null) {
            searchCommand = new Command("Search", "Search", Command.OK, 1);
        }
        return searchCommand;
    }

    public Command getSavePositionCommand() {
        if (savePositionCommand == null) {
            savePositionCommand = new Command("Save Position", Command.OK, 1);
        }
        return savePositionCommand;
    }

    public Command getDepartureGpsCommand() {
        if (departureGpsCommand == null) {
            departureGpsCommand = new Command("Departure From GPS", Command.SCREEN, 0);
        }
        return departureGpsCommand;
    }

    public Command getDestinationFromMapCommand() {
        if (destinationFromMapCommand == null) {
            destinationFromMapCommand = new Command("Destination From Map", Command.SCREEN, 0);
        }
        return destinationFromMapCommand;
    }

    public Command getDestinationFromMapAltCommand() {
        if (destinationFromMapAltCommand == null) {
            destinationFromMapAltCommand = new Command("Destination From Map", Command.SCREEN, 0);
        }
        return destinationFromMapAltCommand;
    }

    public Command getViewTravelCommand() {
        if (viewTravelCommand == null) {
            viewTravelCommand = new Command("View Travel", Command.SCREEN, 0);
        }
        return viewTravelCommand;
    }

    public Command getBackToMenuCommand() {
        if (backToMenuCommand == null) {
            backToMenuCommand = new Command("Back", Command.BACK, 1);
        }
        return backToMenuCommand;
    }

    /**
     * An implicit list whose rows `showTravelList` fills from `travelList`; View Travel opens the
     * selected row.
     */
    public Commands getSearchResultList() {
        if (searchResultList == null) {
            searchResultList = new Commands("Search Result", Choice.IMPLICIT);
            searchResultList.addCommand(getViewTravelCommand());
            searchResultList.addCommand(getBackCommand());
            searchResultList.setCommandListener(this);
        }
        return searchResultList;
    }

    /**
     * Only reads the selected row's text; opening the travel is done by the View Travel command.
     */
    public void handleSearchResult() {
        getSearchResultList().getString(getSearchResultList().getSelectedIndex());
    }

    public Command getViewDetailedInfoCommand() {
        if (viewDetailedInfoCommand == null) {
            viewDetailedInfoCommand = new Command("View Datalied Info", "View Intermediate stop etc...", Command.SCREEN, 0);
        }
        return viewDetailedInfoCommand;
    }

    public Command getViewProfileInfoCommand() {
        if (viewProfileInfoCommand == null) {
            viewProfileInfoCommand = new Command("View Profile", Command.SCREEN, 0);
        }
        return viewProfileInfoCommand;
    }

    /**
     * Shows the fields filled by `fillTravelForm` and offers details, the offerer's profile,
     * booking and favorites for `selectedTravel`.
     */
    public Form getTravelForm() {
        if (travelForm == null) {
            travelForm = new Form("Travel", new Item[]{getNumberItem(), getDepartureItem(), getDestinationItem(), getDateItem(), getTimeItem(), getOfferedByItem(), getEmptyChoiceList(), getFeedbackPointItem()});


            travelForm.addCommand(getViewDetailedInfoCommand());
            travelForm.addCommand(getViewProfileInfoCommand());
            travelForm.addCommand(getBackToMenuCommand());
            travelForm.addCommand(getBookCommand());
            travelForm.addCommand(getAddToFavoriteCommand());
            travelForm.setCommandListener(this);
        }
        return travelForm;
    }

    public StringItem getDepartureItem() {
        if (departureItem == null) {
            departureItem = new StringItem("Departure", "Partenza");
        }
        return departureItem;
    }

    public StringItem getDestinationItem() {
        if (destinationItem == null) {
            destinationItem = new StringItem("Destination", "Destinazione");
        }
        return destinationItem;
    }

    public StringItem getDateItem() {
        if (dateItem == null) {
            dateItem = new StringItem("Date", "Data");
        }
        return dateItem;
    }

    /**
     * The item command sends events to `commandAction(Command, Item)`, which asks for the profile
     * of the travel's offerer.
     */
    public StringItem getOfferedByItem() {
        if (offeredByItem == null) {
            offeredByItem = new StringItem("Offered by", "topolino", 2);
            offeredByItem.setDefaultCommand(this.getViewProfileCommandItem());
            offeredByItem.setItemCommandListener(this);
            offeredByItem.addItemCommand(this.getViewProfileCommandItem());
        }
        return offeredByItem;
    }

    public Command getRemoveCommand() {
        if (removeCommand == null) {
            removeCommand = new Command("Remove", Command.SCREEN, 0);
        }
        return removeCommand;
    }

    /**
     * One list serves booked, offered and favorite travels; the show*Travels methods change only
     * its title and rows.
     */
    public Commands getBookedList() {
        if (bookedList == null) {
            bookedList = new Commands("Booked", Choice.IMPLICIT);
            bookedList.addCommand(getViewTravelCommand());
            bookedList.addCommand(getRemoveCommand());
            bookedList.addCommand(getBackCommand());
            bookedList.setCommandListener(this);
        }
        return bookedList;
    }

    /**
     * Only reads the selected row's text; viewing or removing a travel goes through the list's
     * commands.
     */
    public void handleBookedSelection() {
        getBookedList().getString(getBookedList().getSelectedIndex());
    }

    public TextField getStateField() {
        if (stateField == null) {
            stateField = new TextField("State", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return stateField;
    }

    public TextField getCityField() {
        if (cityField == null) {
            cityField = new TextField("City", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return cityField;
    }

    public TextField getAddressField() {
        if (addressField == null) {
            addressField = new TextField("Address", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return addressField;
    }

    public Command getViewMapCommand() {
        if (viewMapCommand == null) {
            viewMapCommand = new Command(" View Map", Command.SCREEN, 0);
        }
        return viewMapCommand;
    }

    /**
     * A choice group with no entries, placed in the travel form's item array.
     */
    public ChoiceGroup getEmptyChoiceList() {
        if (emptyChoiceList == null) {
            emptyChoiceList = new ChoiceGroup("", Choice.MULTIPLE);
            emptyChoiceList.setSelectedFlags(new boolean[]{});
        }
        return emptyChoiceList;
    }

    public StringItem getFeedbackPointItem() {
        if (feedbackPointItem == null) {
            feedbackPointItem = new StringItem("FeedBack Point", "1");
        }
        return feedbackPointItem;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Sets the initial ticks from `settingsData` only when the form is first built; after that the
     * OK handler keeps them in sync by writing the ticks back. `settingsData` must already be
     * loaded by `showStartScreen`.
     */
    public Form getSettingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form("Settings", new Item[]{getSettingsOptions()});

            settingsForm.addCommand(getBackCommand());
            settingsForm.addCommand(getOkCommand());
            settingsForm.setCommandListener(this);
            
            // Uses the field directly, which works because `getSettingsOptions` built it while the
            // item array was being created.
            settingsOptions.setSelectedIndex(0,settingsData.autoLogin);
            settingsOptions.setSelectedIndex(1,settingsData.savePassword);
        }
        return settingsForm;
    }

    public ChoiceGroup getSettingsOptions() {
        if (settingsOptions == null) {
            settingsOptions = new ChoiceGroup("Options", Choice.MULTIPLE);
            settingsOptions.append("AutoLogin", null);
            settingsOptions.append("Save Password", null);
            settingsOptions.setSelectedFlags(new boolean[]{false, false});
            settingsOptions.setFont(0, null);
            settingsOptions.setFont(1, null);
        }
        return settingsOptions;
    }

    public Command getBookCommand() {
        if (bookCommand == null) {
            bookCommand = new Command("Book", Command.SCREEN, 0);
        }
        return bookCommand;
    }

    public Command getDepartureFromMapCommand() {
        if (departureFromMapCommand == null) {
            departureFromMapCommand = new Command("Departure From Map", Command.SCREEN, 0);
        }
        return departureFromMapCommand;
    }

    public Command getSettingsCommand() {
        if (settingsCommand == null) {
            settingsCommand = new Command("Settings", Command.SCREEN, 0);
        }
        return settingsCommand;
    }

    public StringItem getTimeItem() {
        if (timeItem == null) {
            timeItem = new StringItem("Time", "Ora");
        }
        return timeItem;
    }

    public StringItem getNumberItem() {
        if (numberItem == null) {
            numberItem = new StringItem("Number", "1");
        }
        return numberItem;
    }

    public Command getOfferCommand() {
        if (offerCommand == null) {
            offerCommand = new Command("Offer", Command.SCREEN, 0);
        }
        return offerCommand;
    }

    public Form getTravelEditForm() {
        if (travelEditForm == null) {
            travelEditForm = new Form("Travel", new Item[]{getDepartureEditField(), getDestinationEditField(), getDateEditItem(), getVehicleList(), getAvailableSeatsField(), getRequestOptionsList(), getEstimatedTimeField(), getBudgetField(), getExpirationDateItem(), getDeviationRadiusEditField(), getNotesEditField()});
            travelEditForm.addCommand(getOfferCommand());
            travelEditForm.addCommand(getDepartureFromMapCommand());
            travelEditForm.addCommand(getDepartureGpsCommand());
            travelEditForm.addCommand(getDestinationFromMapCommand());
            travelEditForm.addCommand(getDestinationFromMapAltCommand());
            travelEditForm.addCommand(getBackCommand());
            travelEditForm.setCommandListener(this);
        }
        return travelEditForm;
    }

    public TextField getDepartureEditField() {
        if (departureEditField == null) {
            departureEditField = new TextField("Departure", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return departureEditField;
    }

    public TextField getDestinationEditField() {
        if (destinationEditField == null) {
            destinationEditField = new TextField("Destination", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return destinationEditField;
    }

    public DateField getDateEditItem() {
        if (dateEditField == null) {
            dateEditField = new DateField("Date", javax.microedition.lcdui.DateField.DATE_TIME);
            dateEditField.setDate(new Date(System.currentTimeMillis()));
        }
        return dateEditField;
    }

    /**
     * A numeric field of at most three characters that starts at "0", which passes the seat check
     * as zero seats.
     */
    public TextField getAvailableSeatsField() {
        if (availableSeatsField == null) {
            availableSeatsField = new TextField("Aviable Seats", "0", 3, javax.microedition.lcdui.TextField.NUMERIC);
        }
        return availableSeatsField;
    }

    /**
     * Shared by every pending request; its Back command returns to login and its Settings command
     * opens the settings form, and it stays up until replaced.
     */
    public Alert2 getConnectingAlert() {
        if (connectingAlert == null) {
            connectingAlert = new Alert2("alert", "Connecting to server...", null, AlertType.INFO);
            connectingAlert.addCommand(this.getBackCommand());
            connectingAlert.addCommand(this.getSettingsCommand());
            connectingAlert.setCommandListener(this);
            connectingAlert.setTimeout(Alert2.FOREVER);
        }
        return connectingAlert;
    }

    /**
     * The order in which rows are appended fixes the action numbers in `handleMainMenu`, so "View
     * Profile" is 0 and "ManageFriend" is 11; inserting a row shifts every later case.
     */
    public Commands getWelcomeMenu() {
        if (welcomeMenu == null) {
            welcomeMenu = new Commands("Wellcome", Choice.IMPLICIT, AppUi.menuStyle);

            welcomeMenu.addCommand(getLogoutCommand());
            welcomeMenu.addCommand(getExitCommand());
            welcomeMenu.setCommandListener(this);

            welcomeMenu.setSelectedFlags(new boolean[]{});

            welcomeMenu.appendWithStyle("View Profile", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Search", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("View Booked", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Insert", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("View Offered", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle(" View Map", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Settings", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Exit", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Bluetooth GPS", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Favorites", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("Messages", null, AppUi.menuItemStyle);
            welcomeMenu.appendWithStyle("ManageFriend", null, AppUi.menuItemStyle);
        }
        return welcomeMenu;
    }

    /**
     * Maps the selected row index to an action; for example, row 1, "Search", opens the search
     * form. Any exception, from requests included, becomes an alert over the welcome menu.
     */
    public void handleMainMenu() {

        getWelcomeMenu().getString(getWelcomeMenu().getSelectedIndex());
        
        int action = this.getWelcomeMenu().getSelectedIndex();        
        try {
            switch (action) {
                case 0:
                    // Asks for the profile by `sessionId`, which is the logged-in user's own id.
                    this.connection.requestProfile(username, "" + this.sessionId);          
                    
                    break;
                case 1:                    
                    showScreen(null, getSearchForm());
                    break;
                case 2:
                    showScreen(null, this.getConnectingAlert());
                    this.connectingAlert.setString("Waiting connection");
                    connection.requestBookedTravels(this.username, 0, 20);

                    break;
                case 3:
                    // No alert is shown here; `showVehicleList` opens the offer form when the
                    // vehicles arrive.
                    connection.requestVehicles(this.username, "" + this.sessionId);
                    
                    break;
                case 4:
                    showScreen(null, this.getConnectingAlert());
                    this.connectingAlert.setString("Waiting connection");
                    connection.requestOfferedTravels(this.username, 0, 20);

                    break;
                case 5:
                    showScreen(null, this.getMapForm());
                    break;
                case 6:
                    showScreen(null, this.getSettingsForm());
                    break;
                case 7:
                    // Ends the MIDlet directly, without the display clearing and `destroyApp` call
                    // that `exitApp` performs.
                    notifyDestroyed();
                    break;
                case 8:
                    // Creates a new manager each time the entry is chosen and shows the list,
                    // which `loadBluetoothDevices` fills.
                    this.bluetooth=new BluetoothManager(this);
                    showScreen(null,this.getBluetoothList());
                    break;
                case 9:
                    showScreen(null, this.getConnectingAlert());
                    this.connectingAlert.setString("Waiting connection");
                    connection.requestFavorites(this.username, 0, 10);

                    break;
                case 10:
                    showScreen(null, this.getConnectingAlert());
                    this.connectingAlert.setString("Waiting connection");
                    connection.requestMessages(this.username, "" + this.sessionId, 0, 40);

                    break;
                case 11:
                    showScreen(null, this.getConnectingAlert());
                    this.connectingAlert.setString("Waiting connection");                    
                    connection.requestFriendList(this.username);
                    
                    break;
                default:
                    break;

            }
        } catch (Exception err) {
            showAlertMessage(err.getMessage());
        }
    }

    /**
     * Builds a new styled alert on each call, unlike the shared info alert, and always returns to
     * the welcome menu.
     */
    private void showAlertMessage(String message) {
        Alert2 al = new Alert2("Alert", message, null, AlertType.INFO, AppUi.alertStyle);
        al.setTimeout(Alert2.FOREVER);
        this.showScreen(al, this.getWelcomeMenu());
    }

    public TextField getSearchDestinationField() {
        if (searchDestinationField == null) {
            searchDestinationField = new TextField("Destination", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return searchDestinationField;
    }

    public DateField getToDateItem() {
        if (toDate == null) {
            toDate = new DateField("To Date", javax.microedition.lcdui.DateField.DATE);
            toDate.setDate(new Date(System.currentTimeMillis()));
        }
        return toDate;
    }

    public Commands getBluetoothList() {
        if( bluetoothList==null){
            bluetoothList=new Commands("Bluetooth List",Choice.IMPLICIT);
            bluetoothList.addCommand(getSelectGpsCommand());
            bluetoothList.setCommandListener(this);
            bluetoothList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
        }
        return bluetoothList;
    }
    
    
    /**
     * Passes the selected row index to the manager as the device index, which relies on
     * `loadBluetoothDevices` having appended names in device order.
     */
    public void handleBluetoothSelection(){
        
        this.getBluetoothList().getString(this.getBluetoothList().getSelectedIndex());
        
        this.bluetooth.selectDevice(this.getBluetoothList().getSelectedIndex());
        
    }
    
    /**
     * Copies the manager's URL into `gpsUrl` before building the GPS screen with this MIDlet.
     */
    public void startGpsSelection(){
        
        //Start the Gps Screen!!!
        this.gpsUrl=bluetooth.connectionUrl;
        System.out.println("url gps"+gpsUrl);
        this.showScreen(null,new GpsScreen(this));                
        
    }
    
    private Command selectGpsCommand;
    public Command getSelectGpsCommand(){
        if(selectGpsCommand==null){
            this.selectGpsCommand=new Command("Select GPS",Command.SCREEN,0);
        }
        return this.selectGpsCommand;
    }
    
    /**
     * Shared by the info, error and inserted-message alerts; each caller resets the text, but
     * `showInsertedMessage` keeps the type set by the previous caller.
     */
    public Alert2 getInfoAlert(){
        if(infoAlert==null){
            infoAlert=new Alert2("Information",null,null,AlertType.INFO);
            infoAlert.setTimeout(Alert2.FOREVER);

        }
        return infoAlert;
    }
    
    /**
     * Lists every detail item that `showTravelDetails` fills, ending with the stages and the
     * reserved users.
     */
    public Form getTravelDetailsForm() {
        if (travelDetailsForm == null) {
            travelDetailsForm = new Form("Travel Details", new Item[]{getDetailDepartureItem(), getDetailDestinationItem(), getDetailDateItem(), getDetailTimeItem(),getCostItem(),getEstimatedTimeItem(),getDetailOfferedByItem(), getFeedbackPointDetailItem(),getTravelOptionsList(),getDeviationRadiusItem(),getNotesItem(),getRealBudgetItem(),getRealTimeItem(),getExpirationItem(),getStagesList(),this.getReservedUsersList()});
            travelDetailsForm.addCommand(getBackCommand());
            travelDetailsForm.addCommand(getBookCommand());
            travelDetailsForm.setCommandListener(this);
        }
        return travelDetailsForm;
    }

    public StringItem getDetailDepartureItem() {
        if (detailDepartureItem == null) {
            detailDepartureItem = new StringItem("Departure", null);
            detailDepartureItem.setItemCommandListener(this);
        }
        return detailDepartureItem;
    }

    public StringItem getDetailDestinationItem() {
        if (detailDestinationItem == null) {
            detailDestinationItem = new StringItem("Destination", null);
        }
        return detailDestinationItem;        
    }

    public StringItem getDetailDateItem() {
        if (detailDateItem == null) {
            detailDateItem = new StringItem("Date", null);
        }
        return detailDateItem;
    }

    public StringItem getDetailTimeItem() {
        if (detailTimeItem == null) {
            detailTimeItem = new StringItem("Time", null);
        }
        return detailTimeItem;
    }

    public StringItem getCostItem() {
        if (costItem == null) {
            costItem = new StringItem("Cost", null);
        }
        return costItem;
    }

    public StringItem getDetailOfferedByItem() {
        if (detailOfferedByItem == null) {
            detailOfferedByItem = new StringItem("Offered by", "");
        }
        return detailOfferedByItem;
    }

    /**
     * Ends up with eight entries: seven flags are set before "RepetitionFrequency" is appended
     * last, and `showTravelDetails` sets all eight in this same order.
     */
    public ChoiceGroup getTravelOptionsList() {
        if (travelOptionsList == null) {
            travelOptionsList = new ChoiceGroup("", Choice.MULTIPLE);
            travelOptionsList.append("Accept Smokers", null);
            travelOptionsList.append("Accomplished", null);
            travelOptionsList.append("Draft", null);
            travelOptionsList.append("Booked", null);            
            travelOptionsList.append("In Favorite", null);
            travelOptionsList.append("Offered", null);
            travelOptionsList.append("License Requested", null);
            travelOptionsList.setSelectedFlags(new boolean[]{false, false, false, false,false, false, false});
            travelOptionsList.setFont(0, null);
            travelOptionsList.setFont(1, null);
            travelOptionsList.setFont(2, null);
            travelOptionsList.setFont(3, null);
            travelOptionsList.setFont(4, null);
            travelOptionsList.setFont(5, null);
            travelOptionsList.setFont(6, null);
            travelOptionsList.append("RepetitionFrequency",null);
        }
        return travelOptionsList;
    }

    public StringItem getFeedbackPointDetailItem() {
        if (feedbackPointDetailItem == null) {
            feedbackPointDetailItem = new StringItem("FeedBack Point", null);
        }
        return feedbackPointDetailItem;
        
        
    }

    public StringItem getDeviationRadiusItem() {
        if (deviationRadiusItem == null) {
            deviationRadiusItem = new StringItem("Deviation Radius",null);
        }
        return deviationRadiusItem;
    }

    public StringItem getNotesItem() {
        if (notesItem == null) {
            notesItem = new StringItem("Notes", null);                                    
        }
        return notesItem;
    }

    public StringItem getRealBudgetItem() {
        if (realBudgetItem == null) {
            realBudgetItem = new StringItem("Real Budget", null);
        }
        return realBudgetItem;
    }

    public StringItem getRealTimeItem() {
        if (realTimeItem == null) {
            realTimeItem = new StringItem("Real Time",null);
        }
        return realTimeItem;
    }

    public StringItem getExpirationItem() {
        if (expirationItem == null) {
            expirationItem = new StringItem("Exipiration Date",null);
        }
        return expirationItem;
    }

    public ChoiceGroup getStagesList() {
        if (stagesList == null) {
            stagesList = new ChoiceGroup("Stages", Choice.EXCLUSIVE);
        }
        return stagesList;
    }
        /*
     * Called by a Form when an action is performed on an interactive Item.
     */
    public void commandAction(Command cmd, Item item) {

        // Handles only the offered-by item's View Profile command, asking for the profile of
        // `selectedTravel`'s offerer; a `ServiceException` becomes an error alert.
        try {


            if (item == offeredByItem) {
                if (cmd == this.viewProfileCommand) {
                    connection.requestProfile(this.username, "" + this.selectedTravel.getOffererId());
                }
            }
        } catch (ServiceException err) {
            showErrorMessage("Error " + err.getMessage());
        }
    }

    public Command getUnreadCommandItem() {
        if (unreadMessagesCommand == null) {
            unreadMessagesCommand = new Command("Get Unread Messages", Command.SCREEN, 0);
        }
        return unreadMessagesCommand;

    }

    public Command getAllMessagesCommand() {
        if (allMessagesCommand == null) {
            allMessagesCommand = new Command("Get All Messages", Command.SCREEN, 0);
        }
        return allMessagesCommand;
    }

    public Command getSendMessageCommand() {
        if (sendMessageCommand == null) {
            sendMessageCommand = new Command("Send Message", Command.SCREEN, 0);
        }
        return sendMessageCommand;
    }

    public Command getViewMessageCommand() {

        if (viewMessageCommand == null) {
            viewMessageCommand = new Command("View Message", Command.SCREEN, 0);
        }
        return viewMessageCommand;
    }

    /**
     * Adds `sentMessagesCommand` by field rather than by getter, so it depends on `initAlerts`
     * having created it.
     */
    public Form getMessagesForm() {
        if (messagesForm == null) {
            messagesForm = new Form("Messages", new Item[]{getUnreadList(), getReadList()});
            messagesForm.addCommand(getBackCommand());            
            messagesForm.addCommand(getUnreadCommandItem());
            messagesForm.addCommand(getAllMessagesCommand());
            messagesForm.addCommand(getSendMessageCommand());
            messagesForm.addCommand(sentMessagesCommand);
            messagesForm.addCommand(getViewMessageCommand());
            messagesForm.setCommandListener(this);            
        }
        return messagesForm;
    }

    /**
     * Allows multiple ticks; the view command uses the first ticked row, and `showMessages` and
     * `showMessageSplit` rebuild the rows.
     */
    public ChoiceGroup getUnreadList() {
        if (unreadList == null) {
            unreadList = new ChoiceGroup("Unreaded", Choice.MULTIPLE);
        }
        return unreadList;
    }

    public ChoiceGroup getReadList() {
        if (readList == null) {
            readList = new ChoiceGroup("Readed", Choice.MULTIPLE);
        }
        return readList;
    }

    public Command getAddToFavoriteCommand() {

        if (this.addToFavoriteCommand == null) {
             this.addToFavoriteCommand = new Command("Add to Favorite", Command.SCREEN, 0);
        }
        return this.addToFavoriteCommand;

    }

    /**
     * The order of entries fixes the indexes read by the offer command: 0 is license, 1 is
     * smokers, 2 is repetition and 3 is draft.
     */
    public ChoiceGroup getRequestOptionsList() {
        if (requestOptionsList == null) {
            requestOptionsList = new ChoiceGroup("Options", Choice.MULTIPLE);
            requestOptionsList.append("License Requested", null);
            requestOptionsList.append("Accept Smokers", null);
            requestOptionsList.append("RepetitionFrequency",null);
            requestOptionsList.append("Draft", null);

            requestOptionsList.setSelectedFlags(new boolean[]{false, false,false, false});
            requestOptionsList.setFont(0, null);
            requestOptionsList.setFont(1, null);
            requestOptionsList.setFont(2,null);
            requestOptionsList.setFont(3,null);

        }
        return requestOptionsList;
    }

    public DateField getExpirationDateItem() {
        if (expirationDateField == null) {
            expirationDateField = new DateField("Exipiration Date", javax.microedition.lcdui.DateField.DATE_TIME);
            expirationDateField.setDate(new Date(System.currentTimeMillis()));
        }
        return expirationDateField;
    }

    public TextField getNotesEditField() {
        if (notesEditField == null) {
            notesEditField = new TextField("Notes", null, 255, javax.microedition.lcdui.TextField.ANY);
        }
        return notesEditField;
    }

    /**
     * Starts at "60" and accepts digits only; it is sent as the typed string.
     */
    public TextField getEstimatedTimeField() {
        if (estimatedTimeField == null) {
            estimatedTimeField = new TextField("Extimated Time", "60", 32, javax.microedition.lcdui.TextField.NUMERIC);
        }
        return estimatedTimeField;
    }

    public Command getSendMessageReplyCommand() {
        if (sendMessageReplyCommand == null) {
            sendMessageReplyCommand = new Command("Send Message", Command.SCREEN, 0);
        }
        return sendMessageReplyCommand;
    }

    public Form getMessageForm() {
        if (messageForm == null) {
            messageForm = new Form("Message", new Item[]{getReceiversField(), getTitleField(), getTextField(), getPrioritaryList()});
            messageForm.addCommand(getBackCommand());            
            messageForm.addCommand(getSendMessageReplyCommand());            
            messageForm.setCommandListener(this);
        }
        return messageForm;
    }

    public TextField getReceiversField() {
        if (receiversField == null) {
            receiversField = new TextField("Receivers", null, 50, javax.microedition.lcdui.TextField.ANY);

        }
        return receiversField;
    }

    public TextField getTitleField() {
        if (titleField == null) {
            titleField = new TextField("Title", null, 60, javax.microedition.lcdui.TextField.ANY);

        }
        return titleField;
    }

    public TextField getTextField() {
        if (textField == null) {
            textField = new TextField("Text", null, 2048, javax.microedition.lcdui.TextField.ANY);
        }
        return textField;
    }

    public Command getReplyCommand() {

        if (replyCommand == null) {
            replyCommand = new Command("Replay", Command.SCREEN, 0);
        }
        return replyCommand;

    }

    /**
     * Read-only view of one message, filled by `fillMessageForm`; Reply copies its sender and
     * title into the compose form.
     */
    public Form getReplyForm() {
        if (replyForm == null) {
            replyForm = new Form("Message", new Item[]{getSenderItem(), getReceiversItem(), getTitleItem(), getTextItem()});
            replyForm.addCommand(this.getBackCommand());
            replyForm.addCommand(getReplyCommand());
            replyForm.setCommandListener(this);
        }
        return replyForm;
    }

    public StringItem getSenderItem() {
        if (senderItem == null) {
            senderItem = new StringItem("Sender", null);
        }
        return senderItem;
    }

    public StringItem getReceiversItem() {
        if (receiversItem == null) {
            receiversItem = new StringItem("Receivers", null);
        }
        return receiversItem;
    }

    public StringItem getTitleItem() {
        if (titleItem == null) {
            titleItem = new StringItem("Title", null);
        }
        return titleItem;
    }

    public StringItem getTextItem() {
        if (textItem == null) {
            textItem = new StringItem("Text", null);
        }
        return textItem;
    }

    public TextField getEmailField() {
        if (emailField == null) {
            emailField = new TextField("E-mail", "", 32, javax.microedition.lcdui.TextField.EMAILADDR);
        }
        return emailField;
    }

    public TextField getAgeField() {
        if (ageField == null) {
            ageField = new TextField("Age", "", 32, javax.microedition.lcdui.TextField.NUMERIC);
        }
        return ageField;
    }

    public TextField getCityEditField() {
        if (cityEditField == null) {
            cityEditField = new TextField("City", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return cityEditField;
    }

    public ChoiceGroup getDrivingOptions() {
        if (drivingLicenseList == null) {
            drivingLicenseList = new ChoiceGroup("Options", Choice.MULTIPLE);
            drivingLicenseList.append("Driving License", null);
            drivingLicenseList.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            drivingLicenseList.setSelectedFlags(new boolean[]{false});
            drivingLicenseList.setFont(0, null);
        }
        return drivingLicenseList;
    }

    public TextField getPhoneField() {
        if (phoneField == null) {
            phoneField = new TextField("Phone", "", 32, javax.microedition.lcdui.TextField.ANY);
        }
        return phoneField;
    }

    public ChoiceGroup getGenderList() {
        if (genderList == null) {
            genderList = new ChoiceGroup("Gender", Choice.POPUP);
            genderList.append("Unknown", null);
            genderList.append("Male", null);
            genderList.append("Female", null);
            genderList.setSelectedFlags(new boolean[]{false, false, false});
            genderList.setFont(0, null);
            genderList.setFont(1, null);
            genderList.setFont(2, null);
        }
        return genderList;
    }

    public ChoiceGroup getSmokerList() {
        if (smokerList == null) {
            smokerList = new ChoiceGroup("Smoker", Choice.POPUP);
            smokerList.append("Unknown", null);
            smokerList.append("Smoker", null);
            smokerList.append("Not Smocker", null);
            smokerList.setSelectedFlags(new boolean[]{false, false, false});
            smokerList.setFont(0, null);
            smokerList.setFont(1, null);
            smokerList.setFont(2, null);
        }
        return smokerList;
    }

    public TextField getBirthdayField() {
        if (birthdayField == null) {
            birthdayField = new TextField("Birthday", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return birthdayField;
    }

    public ChoiceGroup getPrioritaryList() {
        if (prioritaryList == null) {
            prioritaryList = new ChoiceGroup("", Choice.MULTIPLE);
            prioritaryList.append("Prioritary", null);
            prioritaryList.setSelectedFlags(new boolean[]{false});
            prioritaryList.setFont(0, null);
        }
        return prioritaryList;
    }

    public Commands getSentMessagesList() {
        if (sentMessagesList == null) {
            sentMessagesList = new Commands("Sent Messages", Choice.IMPLICIT);

            sentMessagesList.addCommand(this.getBackCommand());
            sentMessagesList.setCommandListener(this);

        }
        return sentMessagesList;
    }

    /**
     * Maps the selected row to `sentMessages`, which `showSentMessages` filled in the same order,
     * then opens the message view.
     */
    public void handleSentMessage() {
        this.getSentMessagesList().getString(this.getSentMessagesList().getSelectedIndex());
        this.selectedIndex = this.getSentMessagesList().getSelectedIndex();
        Message message = (Message) sentMessages.elementAt(selectedIndex);
        this.fillMessageForm(message);
        showScreen(null, getReplyForm());


    }

    /**
     * Holds every friend-management command; `showFriendList` fills its rows and `friendList` in
     * parallel.
     */
    public Commands getFriendList() {

        if (friendListChoice == null) {
            friendListChoice = new Commands("Friend List", Choice.IMPLICIT);
            friendListChoice.addCommand(this.getBackCommand());
            friendListChoice.addCommand(this.getAddFriendCommand());
            friendListChoice.addCommand(this.getRemoveFriendCommand());
            friendListChoice.addCommand(this.getBanFriendCommand());
            friendListChoice.addCommand(this.getBannedListCommand());
            friendListChoice.addCommand(this.getFriendRequestNotificationsCommand());
            friendListChoice.addCommand(this.getFriendRequestsCommand());
            friendListChoice.setCommandListener(this);
        }

        return friendListChoice;

    }

    /**
     * Opens the selected friend's profile by id; any failure, not only `ServiceException`, becomes
     * an error alert.
     */
    public void handleFriendSelection() {

        this.getFriendList().getString(this.getFriendList().getSelectedIndex());

        selectedIndex = this.getFriendList().getSelectedIndex();
        UserProfile friend = (UserProfile) friendList.elementAt(selectedIndex);

        try {
            connection.requestProfile(this.username, "" + friend.getId());
        } catch (Exception err) {
            showErrorMessage(err.getMessage());
        }
    }

    public Command getAddFriendCommand() {

        if (this.addFriendCommand == null) {
            this.addFriendCommand = new Command("Add Friend", Command.SCREEN, 0);
        }
        return this.addFriendCommand;

    }

    public Command getRemoveFriendCommand() {

        if (this.removeFriendCommand == null) {
            this.removeFriendCommand = new Command("Remove Friend", Command.SCREEN, 0);
        }
        return this.removeFriendCommand;

    }

    public Command getBanFriendCommand() {

        if (this.banFriendCommand == null) {
            this.banFriendCommand = new Command("Ban Friend", Command.SCREEN, 0);
        }
        return this.banFriendCommand;

    }

    public Command getBannedListCommand() {

        if (this.bannedListCommand == null) {
            this.bannedListCommand = new Command("Banned List", Command.SCREEN, 0);
        }
        return this.bannedListCommand;

    }

    /**
     * A popup filled by `showVehicleList`; its selected index picks the vehicle for an offered
     * travel.
     */
    public ChoiceGroup getVehicleList() {
        if (vehicleChoiceList == null) {
            vehicleChoiceList = new ChoiceGroup("Vehicle", Choice.POPUP);
        }

        return vehicleChoiceList;
    }

    public Command getSelectCommand() {

        if (selectCommand == null) {
            selectCommand = new Command("Select", Command.SCREEN, 0);
        }
        return selectCommand;

    }

    /**
     * Row 0 is treated as "return to the calling form" by the Select command, and later rows as
     * addresses shifted by one.
     */
    public Commands getSelectAddressList() {

        if (selectAddressList == null) {
            selectAddressList = new Commands("Select Address", Choice.IMPLICIT);
            selectAddressList.addCommand(this.getSelectCommand());
            selectAddressList.setCommandListener(this);
        }
        return selectAddressList;

    }

    /**
     * Only reads the selected row's text; the Select command does the actual routing.
     */
    public void handleSelectAddress() {
        this.getSelectAddressList().getString(this.getSelectAddressList().getSelectedIndex());
    }

    public ChoiceGroup getReservedUsersList() {
        if (reservedUsersList == null) {
            reservedUsersList = new ChoiceGroup("Reservated Users", Choice.MULTIPLE);
        }
        return reservedUsersList;
    }

    public StringItem getEstimatedTimeItem() {
        if (estimatedTimeItem == null) {
            estimatedTimeItem = new StringItem("Extimated Time", null);
        }
        return estimatedTimeItem;
    }

    /**
     * Starts at "5"; like the other offer fields, it is sent as the typed string.
     */
    public TextField getDeviationRadiusEditField() {
        if (deviationRadiusEditField == null) {
            deviationRadiusEditField = new TextField("Deviation Radius", "5", 32, javax.microedition.lcdui.TextField.NUMERIC);
        }
        return deviationRadiusEditField;
    }

    /**
     * A decimal field that starts at "10".
     */
    public TextField getBudgetField() {
        if (budgetField == null) {
            budgetField = new TextField("Extimated Budget", "10", 32, javax.microedition.lcdui.TextField.DECIMAL);
        }
        return budgetField;
    }

    /**
     * Its Book command sends a booking for `selectedTravel`, and its Back command returns to the
     * welcome menu.
     */
    public Form getBookForm() {
        if (bookForm == null) {
            bookForm = new Form("Book", new Item[]{getBookDeviationField(), getBookSeatsField(), getBookNotesField()});
            bookForm.addCommand(getBackCommand());            
            bookForm.addCommand(getBookCommand());            
            bookForm.setCommandListener(this);            
        }
        return bookForm;        
    }

    public TextField getBookDeviationField() {
        if (bookDeviationField == null) {
            bookDeviationField = new TextField("Deviation Radius", null, 4, javax.microedition.lcdui.TextField.NUMERIC);
        }
        return bookDeviationField;
    }

    public TextField getBookSeatsField() {
        if (bookSeatsField == null) {
            bookSeatsField = new TextField("Seats", null, 5, javax.microedition.lcdui.TextField.NUMERIC);
        }
        return bookSeatsField;
    }

    public TextField getBookNotesField() {
        if (bookNotesField == null) {
            bookNotesField = new TextField("Notes", null, 255, javax.microedition.lcdui.TextField.ANY);
        }
        return bookNotesField;
    }

    public Command getUnbanCommand() {
        if (unbanCommand == null) {
            unbanCommand = new Command("UnBan", Command.SCREEN, 0);
        }
        return unbanCommand;
    }

    /**
     * An exclusive list whose rows `showBannedList` fills in step with `bannedUsers`.
     */
    public Commands getBannedList() {
        if (bannedListChoice == null) {
            bannedListChoice = new Commands("Banned List", Choice.EXCLUSIVE);
            bannedListChoice.addCommand(this.getBackCommand());

            bannedListChoice.addCommand(this.getUnbanCommand());            
            bannedListChoice.setCommandListener(this);
        }
        return bannedListChoice;
    }

    public void handleBannedList() {

        this.getBannedList().getString(this.getBannedList().getSelectedIndex());

    }

    public Command getAcceptRequestCommand() {
        if (acceptRequestCommand == null) {
            acceptRequestCommand = new Command("Accept Friend Request", Command.SCREEN, 0);
        }
        return acceptRequestCommand;
    }

    public Command getDenyRequestCommand() {
        if (denyRequestCommand == null) {
            denyRequestCommand = new Command("Deny Friend Request", Command.SCREEN, 0);
        }
        return denyRequestCommand;
    }

    /**
     * Its accept and deny commands index `friendRequestList` by the selected row.
     */
    public Commands getFriendRequestNotificationsList() {
        if (friendRequestNotificationsChoice == null) {
            friendRequestNotificationsChoice = new Commands("Friend Requests Notifications", Choice.EXCLUSIVE);
            friendRequestNotificationsChoice.addCommand(this.getBackCommand());

            friendRequestNotificationsChoice.addCommand(this.getAcceptRequestCommand());
            friendRequestNotificationsChoice.addCommand(this.getDenyRequestCommand());
            friendRequestNotificationsChoice.setCommandListener(this);

        }
        return friendRequestNotificationsChoice;
    }

    public void handleFriendRequestNotifications() {
        this.getFriendRequestNotificationsList().getString(this.getFriendRequestNotificationsList().getSelectedIndex());
    }

    /**
     * Shows only the rows built by `showSentFriendRequests`, with a Back command to the friend
     * list.
     */
    public Commands getFriendRequestsList() {

        if (friendRequestsChoice == null) {
            friendRequestsChoice = new Commands("Friend Requests", Choice.EXCLUSIVE);
            friendRequestsChoice.addCommand(this.getBackCommand());

            friendRequestsChoice.setCommandListener(this);
        }

        return friendRequestsChoice;
    }

    public void handleFriendRequests() {
        this.getFriendRequestsList().getString(this.getFriendRequestsList().getSelectedIndex());
    }

    public Command getFriendRequestNotificationsCommand() {
        if (friendRequestNotificationsCommand == null) {
            friendRequestNotificationsCommand = new Command("Friend Requests Notifications", Command.SCREEN, 0);
        }
        return friendRequestNotificationsCommand;
    }

    public Command getFriendRequestsCommand() {
        if (friendRequestsCommand == null) {
            friendRequestsCommand = new Command("Friend Requests", Command.SCREEN, 0);
        }
        return friendRequestsCommand;
    }

    public Form getAddFriendForm() {
        if (addFriendForm == null) {
            addFriendForm = new Form("Add Friend", new Item[]{getAddFriendUsernameField()});
            addFriendForm.addCommand(this.getBackCommand());
            addFriendForm.addCommand(this.getAddFriendCommand());
            addFriendForm.setCommandListener(this);
        }
        return addFriendForm;
    }

    public TextField getAddFriendUsernameField() {
        if (addFriendUsernameField == null) {
            addFriendUsernameField = new TextField("Username", null, 32, javax.microedition.lcdui.TextField.ANY);
        }
        return addFriendUsernameField;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        // Only sets the flag, so the next `startApp` skips initialization and keeps the current
        // screen.
        paused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     *
     * @param unconditional
     *            if true, then the MIDlet is required to unconditionally comply
	 *            with the request and if it does not terminate within a
	 *            specified time then it will get destroyed by AMS.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * The vehicles from the last reply, in popup order.
     */
    Vector vehicleList = null;

    /**
     * Replaces `vehicleList` and the popup rows, labelled brand, model and seat count, then opens
     * the offer form, so the "Insert" menu entry reaches that form only after the vehicles arrive.
     */
    public void showVehicleList(VehicleListResponse vehicleList) {

        this.vehicleList = vehicleList.vehicles;

        this.getVehicleList().deleteAll();
        for (int i = 0; i < this.vehicleList.size(); i++) {
            Vehicle vehicle = (Vehicle) this.vehicleList.elementAt(i);
            this.getVehicleList().append(vehicle.getBrand() + " " + vehicle.getModel() + " " + vehicle.getSeats(), null);
        }

        showScreen(null, this.getTravelEditForm());

    }

    /**
     * Refills the search result rows but does not switch screens, because the search command
     * already showed this list.
     */
    public void showTravelList(TravelList travelList) {

        this.travelList = travelList;
        Commands choiceList = this.getSearchResultList();
        choiceList.deleteAll();

        for (int i = 0; i < travelList.getTravels().size(); i++) {
            Travel travel = (Travel) travelList.getTravels().elementAt(i);
            searchResultList.append("From " + travel.getDepartureName() + " " + "To" + " " + travel.getDestinationName() + " " + "Date" + " " + travel.getDate(), null);
        }

    }

    /**
     * Sets `travelResult` to the booked travels so that the shared list's view and remove commands
     * index into them; the title tells the three uses apart.
     */
    public void showBookedTravels(TravelList travelList) {
        System.out.println("inserimento booked");
        this.travelResult = travelList;

        bookedList = this.getBookedList();        
        bookedList.deleteAll();
        bookedList.setTitle("Booked");
        for (int i = 0; i < travelList.getTravels().size(); i++) {
            Travel travel = (Travel) travelList.getTravels().elementAt(i);
            bookedList.append("From " + travel.getDepartureName() + " " + "To" + " " + travel.getDestinationName() + " " + "Date" + " " + travel.getDate(), null);
        }
        showScreen(null, bookedList);

    }

    /**
     * Same as the booked case, but the title is "Offered"; `travelResult` now holds the offered
     * travels.
     */
    public void showOfferedTravels(TravelList travelList) {
        System.out.println("inserimento booked");
        this.travelResult = travelList;
        bookedList = this.getBookedList();        
        bookedList.deleteAll();
        bookedList.setTitle("Offered");        
        for (int i = 0; i < travelList.getTravels().size(); i++) {
            Travel travel = (Travel) travelList.getTravels().elementAt(i);
            bookedList.append("From " + travel.getDepartureName() + " " + "To" + " " + travel.getDestinationName() + " " + "Date" + " " + travel.getDate(), null);
        }
        showScreen(null, bookedList);

    }

    /**
     * Same shared list titled "Favorites"; ten travels are requested from the menu, where the
     * other lists request twenty.
     */
    public void showFavoriteTravels(TravelList travelList) {
        System.out.println("inserimento favorite");
        this.travelResult = travelList;
        bookedList = this.getBookedList();        
        bookedList.deleteAll();
        bookedList.setTitle("Favorites");        
        for (int i = 0; i < travelList.getTravels().size(); i++) {
            Travel travel = (Travel) travelList.getTravels().elementAt(i);
            bookedList.append("From " + travel.getDepartureName() + " " + "To" + " " + travel.getDestinationName() + " " + "Date" + " " + travel.getDate(), null);
        }
        showScreen(null, bookedList);

    }

    /**
     * Fills the profile form from the reply and shows it. The address goes into the map form's
     * address field, because `getAddressField` belongs to the map form.
     */
    public void showProfile(UserProfile profile) {

        this.selectedProfile = profile;

        if (profileForm == null) {
            profileForm = this.getProfileForm();
        }
        // populate the fields with the user data
        this.getUsernameProfileField().setString(selectedProfile.getUsername());
        this.getNameField().setString(selectedProfile.getName());
        this.getSurnameField().setString(selectedProfile.getSurname());
        this.getAddressField().setString(selectedProfile.getAddress());
        this.getAgeField().setString("" + selectedProfile.getAge());
        this.getCityEditField().setString(selectedProfile.getCity());
        this.getEmailField().setString(selectedProfile.getEmail());
        this.getPhoneField().setString(selectedProfile.getPhoneNumber());


        this.getBirthdayField().setString(selectedProfile.getBirthday());

        // Ticks entry 0, the only entry, to match whether the profile has a driving license.
        this.getDrivingOptions().setSelectedIndex(0, selectedProfile.hasDrivingLicense());
        this.selectedIndex = 0;
        // Reuses `selectedIndex` as scratch space: "Smoker" maps to 1, "Not Smocker" maps to 2,
        // and anything else maps to 0, which is "Unknown".
        if (selectedProfile.getSmoker().equals("Smoker")) {
            this.selectedIndex = 1;
        }
        if (selectedProfile.getSmoker().equals("Not Smocker")) {
            this.selectedIndex = 2;
        }
        this.getSmokerList().setSelectedIndex(this.selectedIndex, true);

        // Same mapping for gender: "Male" is 1, "Female" is 2, and any other value is 0.
        this.selectedIndex = 0;
        if (selectedProfile.getGender().equals("Male")) {
            this.selectedIndex = 1;
        }
        if (selectedProfile.getGender().equals("Female")) {
            this.selectedIndex = 2;
        }
        this.getGenderList().setSelectedIndex(this.selectedIndex, true);
        showScreen(null, profileForm);

    }

    /**
     * Null until `showLoggedIn`; every request that needs the user sends this value.
     */
    String username = null;

    /**
     * A null username means the login failed and brings up the failure alert; otherwise
     * `sessionId` takes the profile id and the menu title shows the username.
     */
    public void showLoggedIn(String username, UserProfile profile) {
        this.username = username;
        connection.setUsername(username);

        if (this.username != null) {
            this.sessionId = profile.getId();
            this.getWelcomeMenu().setTitle("Wellcome " + profile.getUsername());
            showScreen(null, this.getWelcomeMenu());
        } else {
            // Uses the `loginForm` field, which `getLoginScreen` sets once the login screen has
            // been built.
            showScreen(this.failureAlert, this.loginForm);
        }
        this.selectedProfile = profile;
    }

    /**
     * Confirms an insert with the shared info alert and then returns to the welcome menu.
     */
    public void showInsertedMessage() {

        Alert2 alert = this.getInfoAlert();
        alert.setString("Inserted");
        this.showScreen(alert, this.getWelcomeMenu());
    }

    /**
     * Sets the error type, then shows the alert over the current screen, so dismissing it returns
     * there.
     */
    public void showErrorMessage(String text) {

        Alert2 alert = this.getInfoAlert();
        alert.setType(AlertType.ERROR);

        alert.setString(text);
        this.showScreen(alert, this.getDisplay().getCurrent());



    }

    /**
     * Same as `showErrorMessage`, but with the confirmation type.
     */
    public void showInfoMessage(String text) {

        Alert2 alert = this.getInfoAlert();
        alert.setType(AlertType.CONFIRMATION);
        alert.setString(text);
        this.showScreen(alert, this.getDisplay().getCurrent());

    }

    /**
     * Attaches the details to `selectedTravel` and then reads every shown value back from it, so
     * it needs the travel that was opened from a list.
     */
    public void showTravelDetails(TravelDetails details) {

        this.selectedTravel.setDetails(details);

        Form form = this.getTravelDetailsForm();

        this.getDetailDepartureItem().setText(selectedTravel.getDeparture());
        this.getDetailDestinationItem().setText(selectedTravel.getDestination());
        this.getDetailDateItem().setText(selectedTravel.getDate());
        this.getDetailTimeItem().setText(selectedTravel.getTime());
        this.getCostItem().setText(selectedTravel.getCost() + "");
        this.getEstimatedTimeItem().setText(selectedTravel.getEstimatedTime() + "");
        this.getDetailOfferedByItem().setText(selectedTravel.getOfferedBy());
        this.getFeedbackPointDetailItem().setText(selectedTravel.getFeedbackPoints() + "");
        this.getDeviationRadiusItem().setText(selectedTravel.getDeviationRadius() + "");
        this.getNotesItem().setText(selectedTravel.getNotes());
        this.getRealBudgetItem().setText(selectedTravel.getRealBudget() + "");
        this.getRealTimeItem().setText(selectedTravel.getRealTime() + "");
        this.getExpirationItem().setText(selectedTravel.getExpirationDate());

        // Eight flags, in the same order as the entries of `getTravelOptionsList`, including the
        // last-appended repetition entry.
        boolean[] bValues = new boolean[8];        
        
        bValues[0] = selectedTravel.isAcceptSmokers();
        bValues[1] = selectedTravel.isAccomplished();
        bValues[2] = selectedTravel.isDraft();
        bValues[3] = selectedTravel.isBooked();
        bValues[4] = selectedTravel.isInFavorite();
        bValues[5] = selectedTravel.isOffered();
        bValues[6] = selectedTravel.isLicenseRequested();
        bValues[7] = selectedTravel.isRepetitionFrequency();        

        this.getTravelOptionsList().setSelectedFlags(bValues);


        //Stages
        Vector stages = selectedTravel.stages;
        // Rebuilds the stage rows from the travel's stages, labelling each as "From <origin> To
        // <destination>".
        this.getStagesList().deleteAll();

        for (int i = 0; i < stages.size(); i++) {

            Stop stage = (Stop) stages.elementAt(i);

            this.getStagesList().append("From " + stage.getOriginAddress() + " " + "To" + " " + stage.getDestinationAddress(), null);
        }


        //Reservations
        Vector reservation = selectedTravel.getReservedUsers();
        // Rebuilds the reserved-user rows from the travel's reserved users.
        this.getReservedUsersList().deleteAll();
        for (int i = 0; i < reservation.size(); i++) {
            UserProfile user = (UserProfile) reservation.elementAt(i);
            this.getReservedUsersList().append("Username " + user.getUsername(), null);
        }


        showScreen(null, form);
    
    }

    /**
     * Puts every message into the unread list and replaces `unreadMessages`, but leaves the read
     * list and `readMessages` as they were.
     */
    public void showMessages(MessageListResponse messages) {
        Form form = getMessagesForm();

        unreadMessages = messages.messages;

        getUnreadList().deleteAll();

        for (int i = 0; i < unreadMessages.size(); i++) {
            Message message = (Message) unreadMessages.elementAt(i);
            getUnreadList().append("Sender " + message.getSender() + " " + "Title" + " " + message.getTitle(), null);

        }
        showScreen(null, form);
    }
    Vector unreadMessages = null;
    Vector readMessages = null;
    Message selectedMessage = null;

    /**
     * Sorts each message by `isRead` into the unread or read rows and rebuilds both vectors in
     * step with them.
     */
    public void showMessageSplit(MessageListResponse messages) {

        Form form = getMessagesForm();
        Vector messageList = messages.messages;
        //display the Messages in the correct list (Unread,Read)
        getUnreadList().deleteAll();
        getReadList().deleteAll();

        unreadMessages = new Vector();
        readMessages = new Vector();

        for (int i = 0; i < messageList.size(); i++) {
            Message message = (Message) messageList.elementAt(i);
            if (message.isRead() == false) {
                getUnreadList().append("Sender " + message.getSender() + " " + "Title" + " " + message.getTitle(), null);
                unreadMessages.addElement(message);
            } else {
                getReadList().append("Sender " + message.getSender() + " " + "Title" + " " + message.getTitle(), null);
                readMessages.addElement(message);
            }
        }
        showScreen(null, form);


    }

    /**
     * Rebuilds `sentMessages` alongside the rows, labelled by receivers and title, so
     * `handleSentMessage` can index it.
     */
    public void showSentMessages(MessageListResponse messages) {
        Vector sentMessagelist = messages.messages;

        this.sentMessages = new Vector();

        Commands commandList = this.getSentMessagesList();
        commandList.deleteAll();

        for (int i = 0; i < sentMessagelist.size(); i++) {
            Message message = (Message) sentMessagelist.elementAt(i);
            commandList.append("Receivers " + message.getReceivers() + " " + "Title" + " " + message.getTitle(), null);
            this.sentMessages.addElement(message);
        }
        showScreen(null, commandList);

    }
    /**
     * Friends in the same order as the friend list rows.
     */
    Vector friendList = null;
    Vector bannedUsers = null;
    Vector sentMessages = null;

    /**
     * Rebuilds `friendList` in step with the rows, then shows the list.
     */
    public void showFriendList(FeedbackListResponse feedback) {
        Vector feedbackPoints = feedback.users;

        this.friendList = new Vector();
        Commands list = this.getFriendList();

        list.deleteAll();
        for (int i = 0; i < feedbackPoints.size(); i++) {
            UserProfile friend = (UserProfile) feedbackPoints.elementAt(i);
            list.append(friend.getUsername() + " " + "FeedBack Point" + " " + friend.getFeedbackPoints(), null);
            this.friendList.addElement(friend);
        }
        showScreen(null, list);
    }

    /**
     * Finds which vector holds `selectedMessage`, then removes the row and the element at
     * `selectedIndex` from that list; -1 skips the removal.
     */
    public void removeSelectedMessage() {

        if (selectedIndex != -1) {
            if (unreadMessages.contains(this.selectedMessage)) {
                getUnreadList().deleteItem(selectedIndex);
                unreadMessages.removeElementAt(selectedIndex);
            } else if (readMessages.contains(this.selectedMessage)) {
                getReadList().deleteItem(selectedIndex);
                readMessages.removeElementAt(selectedIndex);
            }
        }


    }
    /**
     * The travels behind the shared booked list, whether booked, offered or favorites.
     */
    TravelList travelResult = null;

    /**
     * Same effect as `removeSelectedTravel`, but the row is deleted first, through the field, and
     * the vector element second.
     */
    public void removeBookedTravel() {

        if (this.selectedIndex != -1) {
            bookedList.delete(selectedIndex);
            this.travelResult.getTravels().removeElementAt(selectedIndex);
        }

    }
}
