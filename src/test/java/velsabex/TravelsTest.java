package velsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** Profiles, search, travels and their details, booking, offering and the travel lists. */
public class TravelsTest extends MidletDriver {
    @Test
    public void ownProfile() throws Exception {
        login("anna");
        menu(PROFILE);
        await("getProfileForm");
        assertEquals("anna Anna Rossi Milano 0211111 34 1992-03-02 anna@mail.example", m.getUsernameProfileField().getString()
                + " " + m.getNameField().getString() + " " + m.getSurnameField().getString() + " "
                + m.getCityEditField().getString() + " " + m.getPhoneField().getString() + " " + m.getAgeField().getString()
                + " " + m.getBirthdayField().getString() + " " + m.getEmailField().getString());
        // Only the selected indexes of the gender and smoker choices are checked here, not their
        // labels.
        assertEquals(2, m.getGenderList().getSelectedIndex());
        assertEquals(2, m.getSmokerList().getSelectedIndex());
        assertTrue(m.getDrivingOptions().isSelected(0));
        command(m.getBackCommand());
        await("getWelcomeMenu");
    }

    @Test
    public void searchThenViewATravelAndItsOfferersProfile() throws Exception {
        login("anna");
        search("Milano", "Torino");
        // The two Milano–Torino travels come back in date order, so row 1 is the 2027-01-05
        // travel, whose form shows travel id 5 offered by bob.
        assertEquals("From Milano To Torino Date 2026-12-20|From Milano To Torino Date 2027-01-05",
                text(m.getSearchResultList()));
        view(m.getSearchResultList(), 1);
        assertEquals("5|Milano|Torino|2027-01-05|18:00:00|bob|3.5", text(m.getTravelForm()));

        // the offerer's name is an item with a command of its own
        for (int i = 0; i < 10 && m.getTravelForm().getFocusedWidget() != m.getOfferedByItem(); i++) {
            // The offerer item is reached with DOWN presses, at most ten, so the loop cannot run
            // on if the focus never lands on that item; FIRE then triggers the item's own command.
            keys(m.getTravelForm(), "D");
        }
        keys(m.getTravelForm(), "F");
        await("getProfileForm");
        assertEquals("bob", m.getUsernameProfileField().getString());
        command(m.getBackCommand());
        await("getTravelForm");
        // The travel form's View Profile Info command leads to the same profile as the offerer
        // item does.
        command(m.getViewProfileInfoCommand());
        await("getProfileForm");
        assertEquals("bob", m.getUsernameProfileField().getString());
    }

    @Test
    public void travelDetailsThenABookingRefusedAndOneMade() throws Exception {
        login("anna");
        search("", "");
        // Both search fields are empty, so only the date range set in search() limits the results;
        // row 1 is the Roma–Napoli travel that the booked list shows at the end.
        view(m.getSearchResultList(), 1);
        details();
        assertEquals("From Roma To Latina|From Latina To Napoli", text(m.getStagesList()));
        assertEquals("Username anna|Username carl", text(m.getReservedUsersList()));
        assertEquals("Roma|Napoli|2026-12-21|17:00:00|12|140|bob|3.5|5|Smokers welcome|0|0|", text(m.getTravelDetailsForm()));
        // One character per option of the details form's options list, in list order, as built by
        // flags().
        assertEquals("10011001", flags());

        // another travel's details replace the first's
        command(m.getBackCommand());
        await("getTravelForm");
        command(m.getBackToMenuCommand());
        // view() first waits for the search result list, so Back to menu must lead back to that
        // list for this step to go on.
        view(m.getSearchResultList(), 3);
        details();
        assertEquals("From Torino To Genova", text(m.getStagesList()));
        assertEquals("", text(m.getReservedUsersList()));

        command(m.getBookCommand());
        await("getBookForm");
        type(m.getBookSeatsField(), "2");
        command(m.getBookCommand());
        // Two seats are refused with status 409 while one seat is then accepted, so this travel
        // has exactly one free seat. After each alert the book form is current again.
        assertEquals("Error 409", alert());
        await("getBookForm");
        type(m.getBookSeatsField(), "1");
        command(m.getBookCommand());
        assertEquals("Travel booked", alert());
        await("getBookForm");
        command(m.getBackCommand());
        menu(BOOKED);
        await("getBookedList");
        // The new booking is listed after anna's seeded Roma–Napoli booking.
        assertEquals("From Roma To Napoli Date 2026-12-21|From Torino To Genova Date 2026-12-23", text(m.getBookedList()));
    }

    @Test
    public void offerWithAVehicleAndTheSeatsCheck() throws Exception {
        login("anna");
        menu(OFFER);
        await("getTravelEditForm");
        // Each vehicle row shows brand, model and seat count, so row 0 has 3 seats and row 1 has
        // 4.
        assertEquals("Fiat Panda 3|Volkswagen Golf 4", text(m.getVehicleList()));
        type(m.getDepartureEditField(), "Milano");
        type(m.getDestinationEditField(), "Genova");
        type(m.getAvailableSeatsField(), "4");
        vehicle(0);
        command(m.getOfferCommand());
        // Asking for 4 seats with the 3-seat vehicle gives an alert that starts with this text;
        // the 4-seat vehicle is then accepted.
        assertTrue(alert().startsWith("Error in number of aviable seats"));
        await("getTravelEditForm");
        vehicle(1);
        command(m.getOfferCommand());
        assertEquals("Inserted", alert());
        menu(OFFERED);
        await("getBookedList");
        assertEquals("Offered", m.getBookedList().getTitle());
        // Only the start of the list is compared, so the date of the new Milano–Genova travel is
        // not checked; the list text is also the message shown if the assertion fails.
        assertTrue(text(m.getBookedList()), text(m.getBookedList()).startsWith("From Milano To Torino Date 2026-12-20|"
                + "From Milano To Bologna Date 2026-12-22|From Bologna To Firenze Date 2027-01-10|From Milano To Genova Date "));
        String travel = fetch("GetTravelDetails?username=anna&travelId=7");
        assertTrue(travel, travel.indexOf("<a:VehicleInfo><a:VehicleID>12</a:VehicleID>") > 0);
    }

    @Test
    public void offerWithNoVehicle() throws Exception {
        login("dave");
        menu(OFFER);
        await("getTravelEditForm");
        assertEquals("", text(m.getVehicleList()));
        // dave has no vehicles, so the offer ends in this alert and the edit form stays current.
        command(m.getOfferCommand());
        assertEquals("No vehicle to offer the travel with", alert());
        await("getTravelEditForm");
    }

    @Test
    public void bookedOfferedAndFavouriteListsRemoveABookingAndAddAFavourite() throws Exception {
        login("anna");
        menu(BOOKED);
        await("getBookedList");
        assertEquals("Booked", m.getBookedList().getTitle());
        assertEquals("From Roma To Napoli Date 2026-12-21", text(m.getBookedList()));
        command(m.getRemoveCommand());
        // The removal finishes asynchronously, so the test polls until both the list on screen and
        // the MIDlet's travel result are empty.
        new Until() {
            boolean holds() throws Exception {
                return text(m.getBookedList()).length() == 0 && m.travelResult.getTravels().isEmpty();
            }
        }.await("the booking removed");

        command(m.getBackCommand());
        menu(OFFERED);
        await("getBookedList");
        view(m.getBookedList(), 1);
        assertEquals("2|Milano|Bologna|2026-12-22|07:00:00|anna|4.5", text(m.getTravelForm()));
        command(m.getAddToFavoriteCommand());
        assertEquals("Added to favorites", alert());
        await("getTravelForm");
        command(m.getBackToMenuCommand());
        // Three steps lead from the travel form back to the welcome menu, which menu() waits for
        // before choosing a row.
        command(m.getBackCommand());
        command(m.getBackToMenuCommand());
        menu(FAVORITES);
        await("getBookedList");
        assertEquals("Favorites", m.getBookedList().getTitle());
        assertEquals("From Roma To Napoli Date 2026-12-21|From Milano To Torino Date 2027-01-05|"
                + "From Milano To Bologna Date 2026-12-22", text(m.getBookedList()));
    }

    private void vehicle(final int row) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                // The row is set directly on the event thread, without key presses.
                m.getVehicleList().setSelectedIndex(row, true);
            }
        });
    }

    private void search(String departure, String destination) throws Exception {
        menu(SEARCH);
        await("getSearchForm");
        type(m.getSearchDepartureField(), departure);
        type(m.getSearchDestinationField(), destination);
        onEventThread(new Runnable() {
            public void run() {
                Calendar day = Calendar.getInstance();
                // Calendar.set changes only the date and keeps the current time of day; the range
                // covers 1 December 2026 to 31 January 2027.
                day.set(2026, Calendar.DECEMBER, 1);
                m.getFromDateField().setDate(day.getTime());
                day.set(2027, Calendar.JANUARY, 31);
                m.getToDateItem().setDate(day.getTime());
            }
        });
        command(m.getSearchCommand());
        await("getSearchResultList");
        // The result list can be shown before the reply arrives, so the test also waits for the
        // MIDlet's travel list.
        new Until() {
            boolean holds() {
                return m.travelList != null;
            }
        }.await("search results");
    }

    /** View Travel on a row of a list of travels. */
    private void view(unnamed.Commands list, int row) throws Exception {
        focus(list, row);
        // The View Travel command is used here instead of FIRE on the row.
        command(m.getViewTravelCommand());
        await("getTravelForm");
    }

    private void details() throws Exception {
        command(m.getViewDetailedInfoCommand());
        await("getTravelDetailsForm");
    }

    /** The travel's flags on the details form, as 0 and 1. */
    private String flags() {
        StringBuffer sb = new StringBuffer();
        // The details form's options list is read as eight entries.
        for (int i = 0; i < 8; i++) {
            sb.append(m.getTravelOptionsList().isSelected(i) ? '1' : '0');
        }
        return sb.toString();
    }
}
