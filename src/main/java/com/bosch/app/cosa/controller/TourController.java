package com.bosch.app.cosa.controller;

import com.bosch.app.cosa.model.TourModel;
import com.bosch.app.cosa.model.TourOrderModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.util.DateUtils;

import app.data.TourFeed;

import app.forms.FormController;

import app.session.AppSession;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds the tours of one date and reloads them through a TourFeed it observes. It notifies its own
 * observers whenever the list changes.
 */
public class TourController extends Observable implements Observer
{
    /**
     * Gson skips transient fields, so TourControllerDeserializer fills this list through addTour
     * instead.
     */
    private transient List tours;
    private boolean   refreshing = false;
    private String    tourName;
    private Date      date;

    /**
     * Adds a tour to the list of tours
     *
     * @param tour The tour that will be added
     */
    public void addTour(TourModel tour)
    {
        // Null tours are ignored, and the list is created on the first add.
        if(tour == null) return;

        if(tours == null) tours = new ArrayList();
        tour.setTourController(this);
        tours.add(tour);
    }

    /**
     * Returns this TourController's Date
     *
     * @return this TourController's Date
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * Get current tour name.
     *
     * @return Current tour name.
     */
    public String getTourName()
    {
        return tourName;
    }

    /**
     * Counts open tours.
     *
     * @return Number of open tours.
     */
    public int countOpenTours()
    {
        // A null list and an empty list both give zero open tours.
        if(tours != null && !tours.isEmpty())
        {
            int count = 0;
            for (Iterator it = tours.iterator(); it.hasNext(); )
            {
                if(!((TourModel)it.next()).isFinished())
                    count ++;
            }
            return count;
        }
        return 0;
    }

    /**
     * Returns this TourController's list of tours
     *
     * @return this TourController's list of tours
     */
    public List getTours()
    {
        // Never returns null. The returned list is this controller's own list, so adding to it
        // changes the controller.
        if(tours == null) tours = new ArrayList();

        return tours;
    }

    /**
     * Check if given tour order matches current controller date.
     *
     * @return true, if order matches, otherwise false.
     */
    public boolean matchesOrderDate(TourOrderModel tourOrder)
    {
        if(tourOrder == null) return false;
        // Only the first ten characters, the yyyy-MM-dd part, are parsed, so a datum with a time
        // part still matches by day.
        Date orderDate = DateUtils.parseDate("yyyy-MM-dd", tourOrder.getDatum().substring(0, 10));
        // An unparsable order date or an unset controller date counts as a match.
        return orderDate == null || getDate() == null || orderDate.compareTo(getDate()) == 0;
    }

    /**
     * Load the currently set day.
     */
    public void loadToday()
    {
        // Falls back to the current day only when no date has been set.
        if(date == null) date = new Date(System.currentTimeMillis());
        fetchTours(DateUtils.formatWithPattern("yyyy-MM-dd", date));
    }

    /**
     * Get all tours for a given date.
     *
     * @param date The date for which you want to fetch the tours
     */
    public synchronized void fetchTours(String date)
    {
        // Calls made while a load is running are dropped, not queued. update() clears the flag
        // when the feed reports back.
        if(!refreshing)
        {
            refreshing = true;
            TourFeed feed = new TourFeed();
            feed.addObserver(this);
            feed.loadForDate(date);
        }
    }

    /**
     * Sets this TourController's Date
     *
     * @param sdate The String representation of this TourController's Date
     */
    public void setDateString(String sdate)
    {
        date = DateUtils.parseDate("yyyy-MM-dd", sdate);
    }

    /**
     * Sets this TourController's tour name
     *
     * @param tourName this TourController's tour name
     */
    public void setTourName(String tourName)
    {
        this.tourName = tourName;
    }

    /**
     * Sets this TourController's list of tours
     *
     * @param tours this TourController's list of tours
     */
    public void setTours(List tours)
    {
        // Passing null leaves an empty list, never null.
        this.tours = tours;
        if(tours == null)
            this.tours = new ArrayList();
        else
        {
            TourModel tour;
            // Every tour gets a back-reference to this controller before observers are notified.
            for(Iterator i$ = tours.iterator(); i$.hasNext(); tour.getOrdersGroupedByHaltepunkt())
            {
                tour = (TourModel)i$.next();
                tour.setTourController(this);
            }
        }
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        notifyObservers();
        FormController manager = AppSession.getInstance().getFormController();
        if(manager != null) manager.refreshForms();
    }

    /**
     * Called when the tour feed has finished loading.
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // Clearing the flag before notifying lets an observer start a new fetchTours from inside
        // its callback.
        refreshing = false;
        setChanged();
        notifyObservers();
        // Registers this controller in the session only if none is set yet.
        if(AppSession.getInstance().getTourController() == null)
            AppSession.getInstance().setTourController(this);

        FormController manager = AppSession.getInstance().getFormController();
        if(AppSession.getInstance().getTourController() == null)
            AppSession.getInstance().setTourController(this);
        if(manager!= null) manager.refreshForms();
    }

    public static class TourControllerDeserializer
            implements JsonDeserializer<TourController>
    {
        @Override
        public TourController deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        {
            // A plain Gson has no adapter for TourController, so this call does not recurse into
            // the deserializer. The tours are then added one by one with the TourModel
            // deserializer.
            Gson gson = new Gson();
            TourController tc = (TourController)gson.fromJson(json, TourController.class);
            JsonObject jObject = json.getAsJsonObject();
            if(jObject.has("tours"))
            {
                JsonArray menuArray = jObject.getAsJsonArray("tours");
                for(int i = 0; i < menuArray.size(); i++)
                {
                    JsonElement tElement = menuArray.get(i);
                    Gson g = (new GsonBuilder()).registerTypeAdapter(TourModel.class, new TourModel.TourDeserializer()).create();
                    TourModel t = (TourModel)g.fromJson(tElement, TourModel.class);
                    tc.addTour(t);
                }

            }
            return tc;
        }

    }

}
