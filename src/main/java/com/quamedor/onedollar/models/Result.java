/*
 * Product listing entry filled by Gson. It covers title, price strings, ticket counts, end date,
 * first, second and third place results, creator, photos and the current_user_bets numbers. Most
 * fields are private behind plain getters and setters; is_sponsored, created_this_week,
 * latest_bet_date_text and isTitle are public. photos and currentUserBets start as empty
 * ArrayLists, so an instance built without those keys yields empty lists, though a setter can
 * still put null there.
 */
package com.quamedor.onedollar.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Result {
    /**
     * Expose only matters when the Gson instance excludes fields without it. In that mode every
     * field here without Expose is neither read nor written: retail_price, the six win_second and
     * win_third fields, latest_bet_date_text and isTitle.
     */
    @Expose
    private int id;

    @Expose
    private String title;

    @Expose
    private String category;

    @Expose
    private String description;

    /**
     * SerializedName maps the JSON key no_of_days onto this camel-case field; under Gson's default
     * naming, fields without it use their own names as keys.
     */
    @Expose
    @SerializedName("no_of_days")
    private int noOfDays;

    /**
     * end_date and end_date_countdown arrive as two separate strings; nothing here derives one
     * from the other.
     */
    @Expose
    @SerializedName("end_date")
    private String endDate;

    @Expose
    @SerializedName("end_date_countdown")
    private String endDateCountdown;

    /**
     * Boxed Double, so an absent leverage stays null, and unboxing it into a double would throw.
     */
    @Expose
    private Double leverage;

    /**
     * Boxed Boolean, so a missing key leaves null, which is distinct from false.
     */
    @Expose
    @SerializedName("is_new")
    private Boolean isNew;

    /**
     * ticket_price, price and retail_price are strings, so any arithmetic on them needs parsing
     * first.
     */
    @Expose
    private String ticket_price;

    @Expose
    private String price;

    @SerializedName("retail_price")
    private String retail_price;

    /**
     * Primitive ints default to 0 when their keys are absent, so dividing soldTickets by
     * totalTickets needs a zero check; with 30 of 120 sold the ratio is 0.25.
     */
    @Expose
    @SerializedName("sold_tickets")
    private int soldTickets;

    @Expose
    @SerializedName("total_tickets")
    private int totalTickets;

    /**
     * Stays null when the key is missing or null.
     */
    @Expose
    private UserModel winner;

    @Expose
    @SerializedName("latest_chat")
    private Message latest_chat;

    /**
     * The initializer runs through the implicit no-argument constructor, so the list is empty
     * rather than null when photos is absent.
     */
    @Expose
    private List<Photo> photos = new ArrayList<>();

    @Expose
    private Creator creator;

    /**
     * Primitive, so 0 cannot be told apart from an absent win_number.
     */
    @Expose
    @SerializedName("win_number")
    private int winNumber;

    /**
     * Same empty-list default as photos, holding Integer values from the current_user_bets key.
     */
    @Expose
    @SerializedName("current_user_bets")
    private List<Integer> currentUserBets = new ArrayList<>();

    @Expose
    @SerializedName("creation_date")
    private String creation_date;

    @Expose
    @SerializedName("creation_date_text")
    private String creation_date_text;

    /**
     * Public and also reachable through is_sponsored() and setIs_sponsored, so writes can bypass
     * the setter.
     */
    @Expose
    @SerializedName("is_sponsored")
    public boolean is_sponsored;

    /**
     * winSecond and winThird are plain ints, unlike winner, which is a full UserModel.
     */
    @SerializedName("win_second")
    private int winSecond;

    @SerializedName("win_third")
    private int winThird;

    @SerializedName("win_second_number")
    private int winSecondNumber;

    @SerializedName("win_second_award")
    private String winSecondAward;

    @SerializedName("win_third_number")
    private int winThirdNumber;

    @SerializedName("win_third_award")
    private String winThirdAward;

    /**
     * Public boolean read by isCreated_this_week; a missing key leaves false.
     */
    @Expose
    @SerializedName("created_this_week")
    public boolean created_this_week;

    /**
     * Has no annotations, so under default naming Gson maps it by its own name, and skips it in
     * Expose-only mode.
     */
    public String latest_bet_date_text;

    /**
     * The accessor names use camelCase while the field keeps the name retail_price.
     */
    public String getRetailPrice() {
        return retail_price;
    }

    public void setRetailPrice(String retail_price){
        this.retail_price = retail_price;
    }

    public int getWinSecond() {
        return winSecond;
    }

    public void setWinSecond(int winSecond) {
        this.winSecond = winSecond;
    }

    public int getWinThird() {
        return winThird;
    }

    public void setWinThird(int winThird) {
        this.winThird = winThird;
    }

    public int getWinSecondNumber() {
        return winSecondNumber;
    }

    public void setWinSecondNumber(int winSecondNumber) {
        this.winSecondNumber = winSecondNumber;
    }

    public int getWinThirdNumber() {
        return winThirdNumber;
    }

    public void setWinThirdNumber(int winThirdNumber) {
        this.winThirdNumber = winThirdNumber;
    }

    public String getWinSecondAward() {
        return winSecondAward;
    }

    public void setWinSecondAward(String winSecondAward) {
        this.winSecondAward = winSecondAward;
    }

    public String getWinThirdAward() {
        return winThirdAward;
    }

    public void setWinThirdAward(String winThirdAward) {
        this.winThirdAward = winThirdAward;
    }

    /**
     * Declared among the accessors but still an instance field. It has no JSON annotation and no
     * accessor, so code sets and reads it directly.
     */
    public boolean isTitle;

    public int getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return The category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category The category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return The noOfDays
     */
    public int getNoOfDays() {
        return noOfDays;
    }

    /**
     * @param noOfDays The no_of_days
     */
    public void setNoOfDays(int noOfDays) {
        this.noOfDays = noOfDays;
    }

    /**
     * @return The endDate
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * @param endDate The end_date
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDateCountdown() {
        return endDateCountdown;
    }

    /**
     * @param endDateCountdown The end_date_countdown
     */
    public void setEndDateCountdown(String endDateCountdown) {
        this.endDateCountdown = endDateCountdown;
    }

    /**
     * @return The leverage
     */
    public Double getLeverage() {
        // Passes the boxed value through, so null comes back when leverage was absent.
        return leverage;
    }

    /**
     * @param leverage The leverage
     */
    public void setLeverage(Double leverage) {
        this.leverage = leverage;
    }

    /**
     * @return The isNew
     */
    public Boolean getIsNew() {
        // Returns the boxed value, so callers branching on it must handle null first.
        return isNew;
    }

    /**
     * @param isNew The is_new
     */
    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * @return The ticketPrice
     */
    public String getTicketPrice() {
        // The getter and setter both work on the snake_case ticket_price field.
        return ticket_price;
    }

    /**
     * @param ticketPrice The ticket_price
     */
    public void setTicketPrice(String ticketPrice) {
        this.ticket_price = ticketPrice;
    }

    /**
     * @return The price
     */
    public String getPrice() {
        return price;
    }

    /**
     * @param price The price
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * @return The soldTickets
     */
    public int getSoldTickets() {
        return soldTickets;
    }

    /**
     * @param soldTickets The sold_tickets
     */
    public void setSoldTickets(int soldTickets) {
        this.soldTickets = soldTickets;
    }

    /**
     * @return The totalTickets
     */
    public int getTotalTickets() {
        return totalTickets;
    }

    /**
     * @param totalTickets The total_tickets
     */
    public void setTotalTickets(int totalTickets) {
        this.totalTickets = totalTickets;
    }

    /**
     * @return The creator
     */
    public Creator getCreator() {
        return creator;
    }

    /**
     * @param creator The creator
     */
    public void setCreator(Creator creator) {
        this.creator = creator;
    }

    /**
     * @return The photos
     */
    public List<Photo> getPhotos() {
        // Returns the live list, not a copy, so changes made by the caller alter this Result.
        return photos;
    }

    /**
     * @param photos The photos
     */
    public void setPhotos(List<Photo> photos) {
        // Stores the given reference directly; passing null replaces the empty default.
        this.photos = photos;
    }

    public UserModel getWinner() {
        return winner;
    }

    public void setWinner(UserModel mWinner) {
        this.winner = mWinner;
    }

    public int getWinNumber() {
        return winNumber;
    }

    public void setWinNumber(int winNumber) {
        this.winNumber = winNumber;
    }

    public List<Integer> getCurrentUserBets() {
        // Like getPhotos, hands out the stored list itself.
        return currentUserBets;
    }

    public void setCurrentUserBets(List<Integer> currentUserBets) {
        this.currentUserBets = currentUserBets;
    }

    public String getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public String getCreation_date_text() {
        return creation_date_text;
    }

    public void setCreation_date_text(String creation_date_text) {
        this.creation_date_text = creation_date_text;
    }

    public Message getLatest_chat() {
        return latest_chat;
    }

    public void setLatest_chat(Message mLatest_chat) {
        this.latest_chat = mLatest_chat;
    }

    /**
     * Shares its name with the public field; Java keeps them apart because the method is called
     * with parentheses.
     */
    public boolean is_sponsored() {
        return is_sponsored;
    }

    public void setIs_sponsored(boolean is_sponsored) {
        this.is_sponsored = is_sponsored;
    }

    public boolean isCreated_this_week() {
        return created_this_week;
    }

    public void setCreated_this_week(boolean created_this_week) {
        this.created_this_week = created_this_week;
    }

    public String getLatest_bet_date_text() {
        return latest_bet_date_text;
    }

    public void setLatest_bet_date_text(String latest_bet_date_text) {
        this.latest_bet_date_text = latest_bet_date_text;
    }
}
