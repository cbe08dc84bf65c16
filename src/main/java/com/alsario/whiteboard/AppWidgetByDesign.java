/*
 * Draws a home-screen widget that lists the signed-in user's tasks and lets a tap on a row toggle
 * that task. Broadcasts come in through onReceive, onUpdate and onAppWidgetOptionsChanged. Each
 * first redraws from the cached lists, then on a worker thread asks Provider.updateTimeline for
 * fresh tasks, passing this object as the UpdateTaskListListener whose callbacks rebuild the
 * views. The static tasks and tempTasks lists are the shared cache: onTaskListFetched fills them,
 * updateAppWidget draws rows from tempTasks, and the toggle path reads a row back by its tempTasks
 * position. Callbacks read the context field, so it must be set before a fetch starts.
 */
package com.alsario.whiteboard;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.alsario.whiteboard.helper.HtmlUtils;
import com.alsario.whiteboard.interfaces.UpdateTaskListListener;
import com.alsario.whiteboard.model.UserTask;
import com.alsario.whiteboard.providers.Provider;
import com.alsario.whiteboard.widgets.MarkTaskDoneIntent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetByDesign extends AppWidgetProvider implements UpdateTaskListListener {

    // Unique constant to identify the custom widget action

    public static final String ACTION_TOGGLE_TASK = "TOGGLE_TASK";


    private static String TAG = "checkWidgetinAndorid";
    /**
     * Static, so the cache outlives a single receiver object. tasks holds the latest fetch, and
     * tempTasks holds the copy that rows are drawn from and that toggle indexes point into. Each
     * list is cleared and refilled under a lock on that same list.
     */
    private static List<UserTask> tasks = new ArrayList<>();
    private static List<UserTask> tempTasks = new ArrayList<>();
    /**
     * Set by every entry point and by refreshAllWidgetsStatic, because the listener callbacks have
     * no Context parameter and use this one. Only onTaskListFetched checks it for null.
     */
    Context context;

    private static Runnable refreshRunnable = null;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // Recreate the shared task lists if they are missing
    private void ensureTaskListsInitialized() {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        if (tempTasks == null) {
            tempTasks = new ArrayList<>();
        }
    }

    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate and
     * onAppWidgetOptionsChanged, and the branches below then add their own handling, so an update
     * or options broadcast is processed by both. A toggle is matched by the custom
     * ACTION_TOGGLE_TASK string and needs a taskId extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;

        // **Ensure `tasks` and `tempTasks` are initialized before use**
        ensureTaskListsInitialized();

        String action = intent.getAction();
        if (action != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, AppWidgetByDesign.class);
            // For system broadcasts, every placed instance of this widget is refreshed, not only
            // the one the broadcast names.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Handle system broadcasts immediately
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED) ||
                    action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) ||
                    action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

                ensureFirebaseInitialized(context);
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

                if (currentUser != null) {
                    // A fresh single-thread executor is used per broadcast. The shutdown call
                    // after execute lets the submitted job finish and then lets its thread end.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        try {
                            // Update UI immediately first
                            for (int appWidgetId : appWidgetIds) {
                                updateAppWidget(context, appWidgetManager, appWidgetId, true, action);
                            }

                            // Then fetch data in background
                            Thread.sleep(500);
                            boolean success = false;
                            int retryCount = 0;
                            while (!success && retryCount < 3) {
                                try {
                                    Provider provider = new Provider(context);
                                    for (int appWidgetId : appWidgetIds) {
                                        // Each call hands this object in as the listener, so
                                        // results come back through onTaskListFetched or the other
                                        // callbacks with the same widget id.
                                        provider.updateTimeline(context, currentUser.getUid(), this, appWidgetId);
                                    }
                                    success = true;
                                } catch (Exception e) {
                                    retryCount++;
                                    Log.e(TAG, "Retry " + retryCount + " failed: " + e.getMessage());
                                    if (retryCount < 3) Thread.sleep(1000);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error during widget update: " + e.getMessage());
                            e.printStackTrace();
                        }
                    });
                    executor.shutdown();
                } else {
                    // For non-logged in state, update UI immediately
                    for (int appWidgetId : appWidgetIds) {
                        // Without a user, updateAppWidget shows the login state, so no fetch is
                        // started.
                        updateAppWidget(context, appWidgetManager, appWidgetId, true, action);
                    }
                }
            }
            // Handle task toggle
            else if (ACTION_TOGGLE_TASK.equals(action)) {
                // These extras are the ones written by setUpIntentForWidget for the tapped row.
                String taskId = intent.getStringExtra("taskId");

                if (taskId == null) return;

                int itemIndex = intent.getIntExtra("item_index", -1);
                boolean hasRecurrence = intent.getBooleanExtra("recurrence", false);
                int appWidgetId = intent.getIntExtra("appWidgetId", -1);

                // The index comes from the row's PendingIntent and must satisfy 0 <= index <
                // tempTasks.size(). The same -1 default used for a missing extra is rejected here.
                // An empty cache means the process was restarted after the rows were drawn: the
                // task id still names the task, so only the optimistic update is skipped.
                boolean cached = !tempTasks.isEmpty();
                if (itemIndex < 0 || (cached && itemIndex >= tempTasks.size())) {
                    Log.e(TAG, "Invalid item index: " + itemIndex + ", tempTasks size: " + tempTasks.size());
                    return;
                }

                // 1. Optimistic UI update
                UserTask tappedTask = cached ? tempTasks.get(itemIndex) : null;
                boolean currentStatus = cached && tappedTask.isDone();
                if (cached) {
                    tappedTask.setDone(!currentStatus);

                    updateAppWidget(context, appWidgetManager, appWidgetId, true, "onReceive");
                }

                // 2. Update backend
                ExecutorService executor = Executors.newSingleThreadExecutor();

                executor.execute(() -> {
                    try {
                        MarkTaskDoneIntent markDone = new MarkTaskDoneIntent();
                        // Tasks.await blocks the thread, which is why this runs on its own
                        // executor. On false or on an exception, the flip is undone and redrawn.
                        Boolean success = Tasks.await(markDone.completeTask(taskId, hasRecurrence));
                        // The cached task already carries the flipped value, so this redraw only
                        // keeps the widget in step with it.
                        if (success) {
                            if (cached) {
                                updateAppWidget(context, appWidgetManager, appWidgetId, true, "onReceive");
                            } else {
                                // Nothing cached to draw from, so the rows are fetched again.
                                new Provider(context).updateTimeline(context, FirebaseAuth.getInstance().getCurrentUser().getUid(), this, appWidgetId);
                            }
                        } else {
                            Log.d(TAG,"onReceive: Data not Updated");
                            if (cached) {
                                // Puts back the saved status so the row again matches the backend.
                                tappedTask.setDone(currentStatus);
                                updateAppWidget(context, appWidgetManager, appWidgetId, true, "onReceive");
                            }
                        }
                    } catch (Exception e) {
                        if (cached) {
                            tappedTask.setDone(currentStatus);
                            updateAppWidget(context, appWidgetManager, appWidgetId, true, "onReceive");
                        }

                        // The exception path reports the failure after rolling back, so the widget
                        // is corrected even if logging fails.
                        Provider provider = new Provider(context);
                        provider.logErrorToFirebase(e, "Failed to mark task done from widget");
                    }
                });
                executor.shutdown();

                return;
            }

        }

    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws from the cache only. For update broadcasts the fetch is started in onReceive.
        this.context = context;// store it because context can be null
        for (int appWidgetId : appWidgetIds) {

            updateAppWidget(context, appWidgetManager, appWidgetId, true, "Update");

        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // When the options broadcast arrives through onReceive, super.onReceive calls this method
        // and onReceive's own branch also redraws and fetches. Here only the widget whose size
        // changed is handled.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        this.context = context;

        ensureFirebaseInitialized(context);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    updateAppWidget(context, appWidgetManager, appWidgetId, true, "OptionsChanged");

                    Provider provider = new Provider(context);
                    provider.updateTimeline(context, currentUser.getUid(), this, appWidgetId);
                } catch (Exception e) {
                    Log.e(TAG, "Error in onAppWidgetOptionsChanged: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            executor.shutdown();
        } else {
            // For non-logged in state, update UI immediately
            updateAppWidget(context, appWidgetManager, appWidgetId, true,  "OptionsChanged");
        }
    }

    /**
     * Rebuilds the whole widget and pushes it, so every click target and visibility must be set on
     * each call. With no user or a blank uid it shows loginStatus. Otherwise, hasList false or
     * either list empty shows empty_view, and any other case draws one row per non-null task in
     * tempTasks. The date header and the size layout are set in every case.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean hasList, String whoCalled) {
        ensureFirebaseInitialized(context);

        // **Ensure `tasks` and `tempTasks` are initialized before use**
        ensureTaskListsInitialized();

        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_main_layout);

        // Clear existing views
        widgetViews.removeAllViews(R.id.widget_list_view);

        // Set up intent for main activity navigation
        setUpIntentForWidget(context, widgetViews, "MainActivity", null, appWidgetId, -1);

        // Check authentication state
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getUid().isEmpty()) {
            // Show login state immediately when not logged in
            widgetViews.setViewVisibility(R.id.loginStatus, VISIBLE);
            widgetViews.setViewVisibility(R.id.empty_view, GONE);
            widgetViews.setViewVisibility(R.id.widget_list_view, GONE);
        } else {
            widgetViews.setViewVisibility(R.id.loginStatus, GONE);

            // Data management
            synchronized (tempTasks) {
                // Both lists must be non-empty. For example, after onTaskListIsEmpty cleared them,
                // this shows empty_view.
                if (tasks.isEmpty() || tempTasks.isEmpty() || !hasList) {
                    widgetViews.setViewVisibility(R.id.widget_list_view, GONE);
                    widgetViews.setViewVisibility(R.id.empty_view, VISIBLE);
                } else {
                    widgetViews.setViewVisibility(R.id.widget_list_view, VISIBLE);
                    widgetViews.setViewVisibility(R.id.empty_view, GONE);

                    // Populate task list if available
                    for (int i = 0; i < tempTasks.size(); i++) {
                        UserTask item = tempTasks.get(i);

                        if(item != null) {
                            boolean isDone = item.isDone();

                            // Create list item view
                            RemoteViews listItemView = new RemoteViews(context.getPackageName(), R.layout.item_list);
                            listItemView.setImageViewResource(R.id.item_checkbox, getImageResourceId(isDone, item));

                            // Apply styling based on task state
                            if(isDone) {
                                listItemView.setTextColor(R.id.item_text,
                                        context.getResources().getColor(R.color.grey, context.getTheme()));
                                // The span goes on the text without tags and is passed on as is, so
                                // the row keeps its strikethrough.
                                SpannableString checkedString = new SpannableString(HtmlUtils.removeHTMLTags(item.getText()));
                                checkedString.setSpan(new StrikethroughSpan(), 0, checkedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                listItemView.setTextViewText(R.id.item_text, checkedString);
                            } else {
                                listItemView.setTextColor(R.id.item_text,
                                        context.getResources().getColor(R.color.black, context.getTheme()));
                                listItemView.setTextViewText(R.id.item_text, HtmlUtils.removeHTMLTags(item.getText()));
                            }

                            setUpIntentForWidget(context, listItemView, "CheckBox", item, appWidgetId, i);

                            widgetViews.addView(R.id.widget_list_view, listItemView);
                        }

                    }
                }
            }
        }

        // Size-based layout handling
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // A missing key reads as 0, which selects rlLarge. Example: a width of 250 shows rlSmall,
        // while 246 or less shows rlLarge.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        if (minWidth > 246) {
            widgetViews.setViewVisibility(R.id.rlLarge, GONE);
            widgetViews.setViewVisibility(R.id.rlSmall, VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.rlLarge, VISIBLE);
            widgetViews.setViewVisibility(R.id.rlSmall, GONE);
        }

        // Date Information
        Calendar calendar = Calendar.getInstance();
        // Locale.ENGLISH fixes the weekday abbreviation whatever the device language, and
        // toUpperCase turns Mon into MON.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.ENGLISH);
        String dayOfWeek = sdf.format(calendar.getTime()).toUpperCase();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Set date information
        widgetViews.setTextViewText(R.id.tvDay, dayOfWeek);
        widgetViews.setTextViewText(R.id.tvDayNum, String.valueOf(dayOfMonth));
        widgetViews.setTextViewText(R.id.tvDayNum2, String.valueOf(dayOfMonth));

        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
    }


    /**
     * The fetch runs off the calling thread, and its results come back through the listener
     * callbacks. The view posted afterwards to the main looper is the bare layout built above,
     * with no setters applied.
     */
    private void fetchDataAndUpdate(Context context,String uid, int appWidgetId, AppWidgetManager appWidgetManager) {
        // Ensure Firebase is initialized
        ensureFirebaseInitialized(context);

        // Create the widget views
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_main_layout);

        // Run the database fetch on a background thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Provider myTaskProvider = new Provider(context);
                myTaskProvider.updateTimeline(context, uid, this, appWidgetId);

                // Refresh the widget on the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
                });
            } catch (Exception e) {
                Log.e(TAG, "Error in fetchDataAndUpdate: " + e.getMessage());
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }


    /**
     * whichObject selects the wiring. MainActivity attaches deep-link activity launches to the
     * container, header and + views, and CheckBox attaches a toggle broadcast to one row. Any
     * other value sets nothing. item is read only for CheckBox, so null is passed for
     * MainActivity.
     */
    public void setUpIntentForWidget(Context context, RemoteViews widgetViews, String whichObject, UserTask item, int appWidgetId, int finalItemIndex)
    {
        if (whichObject.equals("MainActivity")) {
            Intent plusButtonIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("bydesign://widget-action?source=plus_button"));
            // NEW_TASK is needed to start an activity from a non-activity context such as a
            // widget, and CLEAR_TASK clears the existing task before the launch.
            plusButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Adding the widget id keeps each widget's PendingIntents apart. Intents that differ
            // only in extras match an existing PendingIntent, so with a shared code
            // FLAG_UPDATE_CURRENT would overwrite another widget's appWidgetId extra. For widget
            // 7, the + button uses 107 and the other taps use 207.
            int requestCode = appWidgetId + 100;

            plusButtonIntent.putExtra("appWidgetId", appWidgetId); // Add widget ID

            PendingIntent plusPendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    plusButtonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Intent regularButtonIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("bydesign://widget-action?source=widget"));
            regularButtonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Create a unique request code for each widget
            requestCode = appWidgetId + 200;

            regularButtonIntent.putExtra("appWidgetId", appWidgetId); // Add widget ID

            PendingIntent regularButtonPendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    regularButtonIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            widgetViews.setOnClickPendingIntent(R.id.widget_container, regularButtonPendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.rlLarge, regularButtonPendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.rlSmall, regularButtonPendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.ivAdd, plusPendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.ivAdd2, plusPendingIntent);
        }
        else if(whichObject.equals("CheckBox")) {
            // 1. Create base intent with AppWidgetByDesign as the explicit target
            Intent baseIntent = new Intent(context, AppWidgetByDesign.class);

            // 2. Set the toggle action handled in onReceive
            baseIntent.setAction(ACTION_TOGGLE_TASK);

            // 3. Add the extras read in onReceive
            baseIntent.putExtra("item_index", finalItemIndex);          // Task position
            baseIntent.putExtra("taskId", item.getDocId());       // Task ID for DB operations
            baseIntent.putExtra("recurrence", item.isRecurranceTask()); // Recurrence flag
            baseIntent.putExtra("item_id", widgetViews.getLayoutId());  // Widget item ID
            baseIntent.putExtra("appWidgetId", appWidgetId);      // Widget to update

            // 4. Generate a request code unique per widget and item
            int requestCode = ((appWidgetId + 300) * 1000) + finalItemIndex;

            // 5. Create PendingIntent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    baseIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 6. Set broadcast listener on UI elements
            widgetViews.setOnClickPendingIntent(R.id.rlItem, pendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.item_text, pendingIntent);
            widgetViews.setOnClickPendingIntent(R.id.item_checkbox, pendingIntent);
        }
    }

    @Override
    public void onTaskListFetched(final List<UserTask> taskList, int appWidgetId) {
        if (context == null) return;

        ensureTaskListsInitialized();
        synchronized (tasks) {
            tasks.clear();
            if (taskList != null) {
                tasks.addAll(taskList);
            }
        }

        FirebaseApp.initializeApp(context);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_main_layout);

        // Set up main activity intent
        setUpIntentForWidget(context, widgetViews, "MainActivity", null, appWidgetId, -1);
        widgetViews.removeAllViews(R.id.widget_list_view);

        // Determine UI state based on authentication and task availability
        if (currentUser != null) {
            // User is authenticated
            synchronized (tempTasks) {
                // tempTasks is refreshed only for a signed-in user. The toggle path indexes into
                // it, so its order must match the rows drawn below.
                tempTasks.clear();
                tempTasks.addAll(tasks);
            }

            // User is authenticated and has tasks
            if (!tempTasks.isEmpty()) {
                widgetViews.setViewVisibility(R.id.widget_list_view, VISIBLE);
                widgetViews.setViewVisibility(R.id.empty_view, GONE);
                widgetViews.setViewVisibility(R.id.loginStatus, GONE);

                // Populate task list if available
                for (int i = 0; i < tempTasks.size(); i++) {
                    UserTask item = tempTasks.get(i);
                    if(item != null){
                        boolean isDone = item.isDone();

                        // Create list item view
                        RemoteViews listItemView = new RemoteViews(context.getPackageName(), R.layout.item_list);
                        // This plain text stays for rows that are not done; done rows replace it
                        // with the struck-through span below.
                        listItemView.setTextViewText(R.id.item_text, HtmlUtils.removeHTMLTags(item.getText()));
                        listItemView.setImageViewResource(R.id.item_checkbox, getImageResourceId(isDone, item));

                        // Apply styling based on task state
                        if(isDone) {
                            listItemView.setTextColor(R.id.item_text,
                                    context.getResources().getColor(R.color.grey, context.getTheme()));
                            SpannableString spannable = new SpannableString(HtmlUtils.removeHTMLTags(item.getText()));
                            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            listItemView.setTextViewText(R.id.item_text, spannable);
                        } else {
                            listItemView.setTextColor(R.id.item_text,
                                    context.getResources().getColor(R.color.black, context.getTheme()));
                        }

                        setUpIntentForWidget(context, listItemView, "CheckBox", item, appWidgetId, i);
                        widgetViews.addView(R.id.widget_list_view, listItemView);
                    }
                }

            } else {
                // User is authenticated but has no tasks
                widgetViews.setViewVisibility(R.id.widget_list_view, GONE);
                widgetViews.setViewVisibility(R.id.empty_view, VISIBLE);
                widgetViews.setViewVisibility(R.id.loginStatus, GONE);
            }
        } else {
            // User is not authenticated
            widgetViews.setViewVisibility(R.id.widget_list_view, GONE);
            widgetViews.setViewVisibility(R.id.empty_view, GONE);
            widgetViews.setViewVisibility(R.id.loginStatus, VISIBLE);
        }

        // Update date display
        Calendar calendar = Calendar.getInstance();
        String dayOfWeek = new SimpleDateFormat("EEE", Locale.ENGLISH).format(calendar.getTime()).toUpperCase();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        widgetViews.setTextViewText(R.id.tvDay, dayOfWeek);
        widgetViews.setTextViewText(R.id.tvDayNum, String.valueOf(dayOfMonth));
        widgetViews.setTextViewText(R.id.tvDayNum2, String.valueOf(dayOfMonth));

        // Update widget size-based layout
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        if (minWidth > 246) {
            widgetViews.setViewVisibility(R.id.rlLarge, GONE);
            widgetViews.setViewVisibility(R.id.rlSmall, VISIBLE);
        } else {
            widgetViews.setViewVisibility(R.id.rlLarge, VISIBLE);
            widgetViews.setViewVisibility(R.id.rlSmall, GONE);
        }

        // Push the update to the widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
    }

    @Override
    public void onUserNotAuthenticated(int appWidgetId) {
        // User is NOT authenticated
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_main_layout);

        // The new views replace the whole widget, so its taps go to the app, where the user logs in.
        setUpIntentForWidget(context, widgetViews, "MainActivity", null, appWidgetId, -1);
        widgetViews.removeAllViews(R.id.widget_list_view);
        widgetViews.setViewVisibility(R.id.widget_list_view, GONE);
        widgetViews.setViewVisibility(R.id.empty_view, GONE);
        widgetViews.setViewVisibility(R.id.loginStatus, VISIBLE);

        // Update date display
        Calendar calendar = Calendar.getInstance();
        String dayOfWeek = new SimpleDateFormat("EEE", Locale.ENGLISH).format(calendar.getTime()).toUpperCase();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        widgetViews.setTextViewText(R.id.tvDay, dayOfWeek);
        widgetViews.setTextViewText(R.id.tvDayNum, String.valueOf(dayOfMonth));
        widgetViews.setTextViewText(R.id.tvDayNum2, String.valueOf(dayOfMonth));

        setSizeLayout(appWidgetManager, appWidgetId, widgetViews);

        // Push update to the widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

    }

    /**
     * Only the widget whose fetch came back empty is redrawn, with empty_view showing.
     */
    @Override
    public void onTaskListIsEmpty(int appWidgetId) {
        // The cache is emptied too, so a later redraw from it shows no deleted tasks.
        ensureTaskListsInitialized();
        synchronized (tasks) {
            tasks.clear();
        }
        synchronized (tempTasks) {
            tempTasks.clear();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_main_layout);

        // The new views replace the whole widget, so the header and + taps are set again.
        setUpIntentForWidget(context, widgetViews, "MainActivity", null, appWidgetId, -1);
        widgetViews.removeAllViews(R.id.widget_list_view);
        widgetViews.setViewVisibility(R.id.loginStatus, GONE);
        widgetViews.setViewVisibility(R.id.widget_list_view, GONE);
        widgetViews.setViewVisibility(R.id.empty_view, VISIBLE);

        // Update date display
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.ENGLISH); // "EEE" for short weekday
        String dayOfWeek = sdf.format(calendar.getTime()).toUpperCase(); // Convert to uppercase

        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        widgetViews.setTextViewText(R.id.tvDay, dayOfWeek);
        widgetViews.setTextViewText(R.id.tvDayNum, String.valueOf(dayOfMonth));
        widgetViews.setTextViewText(R.id.tvDayNum2, String.valueOf(dayOfMonth));

        setSizeLayout(appWidgetManager, appWidgetId, widgetViews);

        // Push update to the widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);

    }

    /** Shows rlSmall above 246 dp of minimum width and rlLarge otherwise. */
    private void setSizeLayout(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews widgetViews) {
        int minWidth = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        widgetViews.setViewVisibility(R.id.rlLarge, minWidth > 246 ? GONE : VISIBLE);
        widgetViews.setViewVisibility(R.id.rlSmall, minWidth > 246 ? VISIBLE : GONE);
    }

    @Override
    public void onTaskFetchFailed(int appWidgetId) {
        // Do nothing
    }

    /**
     * Picks the row icon by priority: done, then habit type, then recurring, then final deadline,
     * otherwise the default check. Example: a habit that is not done and is also recurring gets
     * checked_checked6.
     */
    private int getImageResourceId(boolean isDone, UserTask item){
        if(item == null) return R.drawable.check;

        int idRes = R.drawable.check; // default one
        if(isDone) idRes = R.drawable.checked_yes;
        else {
            String taskType = item.getTaskType();
            if ("habit".equals(taskType)) {
                idRes = R.drawable.checked_checked6;
            } else {
                if (item.isRecurranceTask()) {
                    idRes = R.drawable.checked_recurring;
                } else {
                    if (item.isFinalDeadline()) {
                        idRes = R.drawable.checked_deadline;
                    }
                }
            }
        }
        return idRes;
    }

    /**
     * Lets code outside a broadcast refresh every placed widget. The new instance needs its
     * context field set because the listener callbacks reached through forceWidgetUpdate read it.
     */
    public static void refreshAllWidgetsStatic(Context context) {
        // Get the AppWidgetManager instance
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Get the component name for all instances of the widget
        ComponentName thisWidget = new ComponentName(context, AppWidgetByDesign.class);

        // Get all widget IDs
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Create an instance of the widget and use it to refresh
        AppWidgetByDesign widget = new AppWidgetByDesign();
        widget.context = context; // Set the context

        // Force update everything
        widget.forceWidgetUpdate(context, appWidgetManager, appWidgetIds, "StaticRefresh");
    }


    /**
     * Any IllegalStateException from initialization is swallowed, so the caller carries on.
     */
    private void ensureFirebaseInitialized(Context context) {
        try {
            FirebaseApp.initializeApp(context);
        } catch (IllegalStateException e) {
            // Already initialized
        }
    }

    /**
     * For a signed-in user, a worker thread redraws each widget from the cache, then starts a
     * fetch per widget. On any exception it redraws each widget once more, logging rather than
     * rethrowing per-widget failures. Signed-out users get the login state drawn on the calling
     * thread.
     */
    private void forceWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String whocalledforceUpdated) {
        ensureFirebaseInitialized(context);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // First redraw the widgets with the current data
                    synchronized (tempTasks) {
                        for (int appWidgetId : appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, appWidgetId, true, whocalledforceUpdated);
                        }
                    }

                    // Then fetch fresh data
                    Provider provider = new Provider(context);
                    for (int appWidgetId : appWidgetIds) {
                        provider.updateTimeline(context, currentUser.getUid(), this, appWidgetId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error updating widget: " + e.getMessage());
                    e.printStackTrace();
                    // Force one more refresh attempt on error
                    for (int appWidgetId : appWidgetIds) {
                        try {
                            updateAppWidget(context, appWidgetManager, appWidgetId, true, "ErrorRecovery");
                        } catch (Exception ex) {
                            Log.e(TAG, "Error in recovery update: " + ex.getMessage());
                        }
                    }
                }
            });
            executor.shutdown();
        } else {
            // Handle no user logged in
            Log.d(TAG, "No user logged in, showing login state");
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId, true, whocalledforceUpdated);
            }
        }
    }

}
