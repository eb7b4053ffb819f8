/*
 * Shows the comments of one news item from the local Realm store in a list and, when the fragment
 * arguments ask for it, an input row for posting a new comment. A comment or like is sent through
 * ApiRequestManager with a numeric request type, and the answer comes back asynchronously as an
 * OnResponseEvent on the application's Otto bus, which onResponse routes by that type. Both the
 * bus registration and the Realm instance live from onCreateView to onDestroyView, so every
 * handler checks isAdded and null views before touching the UI. Response handlers run their UI and
 * Realm work on the activity's main thread via runOnUiThread.
 */
package kz.melrano.ar.Fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import kz.melrano.ar.Activities.CommentsActivity;
import kz.melrano.ar.Adapters.CommentsAdapter;
import kz.melrano.ar.Helpers.OnResponseEvent;
import kz.melrano.ar.Managers.ApiRequestManager;
import kz.melrano.ar.Managers.AppConfigurator;
import kz.melrano.ar.Managers.ContentManager;
import kz.melrano.ar.Managers.RealmManager;
import kz.melrano.ar.Model.CommentItem;
import kz.melrano.ar.Model.ErrorItem;
import kz.melrano.ar.Model.Meta;
import kz.melrano.ar.Model.NewsItem;
import kz.melrano.ar.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends Fragment {

    /**
     * Used as the receiver key on the bus: outgoing comment requests carry it, and onResponse
     * accepts only events addressed to it or to no one in particular.
     */
    private static String TAG = CommentsFragment.class.getSimpleName();
    /**
     * Tag for the debug log lines in handleCommentResponse only.
     */
    private static String MyTag = "MyTag";

    //region UI Fields
    private RecyclerView        commentsRecycler;
    /**
     * Holds RealmResults read from commentsRealm, so it must be detached before that Realm is
     * closed in onDestroyView.
     */
    private CommentsAdapter     commentsAdapter;
    private LinearLayoutCompat  addCommentField;
    private AppCompatEditText   addCommentEditText;
    private AppCompatImageView  addCommentSubmit;
    /**
     * Child 0 is treated as the idle submit state; any other child means a send is in progress.
     */
    private ViewFlipper         addCommentSubmitFlipper;

    /**
     * Shared by the input length filter and the remaining-characters counter, so changing it keeps
     * both in step.
     */
    private int maxCommentsLength = 256;
    /**
     * Weak so that a pending network answer cannot keep a destroyed activity alive; every handler
     * must cope with get() returning null.
     */
    private WeakReference<CommentsActivity> commentsActivityRef;

    private Realm commentsRealm;
    /**
     * Opens a new instance lazily on first use and again after onDestroyView has closed it, so
     * callers never receive a closed Realm.
     */
    private Realm getCommentsRealm(){
        if (commentsRealm == null || commentsRealm.isClosed()){
            commentsRealm = RealmManager.getRealmAccess(AppConfigurator.getInstance());
        }
        return commentsRealm;
    }
    //endregion

    /**
     * Обязательный пустой конструктор
     */
    public CommentsFragment() {    }

    /**
     * Вызывается системой, когда фрагмент ассоциируют с
     * некоторой Activity. В этом методе у фрагмента есть ссылка
     * на его Activity класс. Можно использовать этот метод для
     * инициализации дальнейших действий.
     *
     * @param activity ссылка на Activity к которой привязан фрагмент
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The hosting activity must be a CommentsActivity; any other type makes this cast throw at
        // attach time.
        this.commentsActivityRef = new WeakReference<>((CommentsActivity) activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (this.commentsActivityRef != null) this.commentsActivityRef.clear();
    }

    /**
     * Вызывается системой перед {@link #onDestroy()},
     * но при условии, что {@link #onCreateView} ранее вернул
     * отличный от null результат.
     * <p>Позволяет освободить ресурсы ассоциированные с представлением фрагмента.</p>
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Balances the register call in onCreateView, so events stop reaching this fragment once
        // its views are gone.
        AppConfigurator.getInstance().getBus().unregister(this);

        if (this.commentsRecycler != null){
            // The adapter is detached first so the recycler no longer binds rows from Realm
            // results that become invalid when the Realm is closed below.
            this.commentsRecycler.setAdapter(null);
            this.commentsRecycler = null;
        }

        if (this.commentsAdapter != null){
            // Drops the adapter's listeners so they do not keep references to this fragment after
            // its view is destroyed.
            this.commentsAdapter.clearListeners();
            this.commentsAdapter = null;
        }

        if (this.addCommentEditText != null){
            this.addCommentEditText.setOnClickListener(null);
            this.addCommentEditText = null;
        }

        if (this.addCommentSubmit != null){
            this.addCommentSubmit.setOnClickListener(null);
            this.addCommentSubmit = null;
        }

        if (this.addCommentField != null){
            this.addCommentField.removeAllViews();
            this.addCommentField = null;
        }

        if (this.commentsRealm != null){
            // Closed last because the adapter and its query results depend on it; a later
            // getCommentsRealm call opens a fresh instance.
            this.commentsRealm.close();
            this.commentsRealm = null;
        }
    }

    /**
     * Получить ID новости
     * @return идентификатор новости
     */
    private int getNewsID(){
        Bundle bundle = this.getArguments();

        // Returns -1 when there are no arguments or no "newsID" key, so the comment query then
        // matches only items stored with newsID -1.
        return bundle != null ? bundle.getInt("newsID", -1) : -1;
    }

    private boolean isCommentAdded(){
        Bundle bundle = this.getArguments();

        // False unless the arguments explicitly set "addComment" to true; this decides whether the
        // input row is shown at all.
        return bundle != null && bundle.getBoolean("addComment", false);
    }

    /**
     * Вызывается системой когда необходимо представление фрагмента,
     * без которого мы не будем иметь возможности работать с фрагментом.
     * <p>Создает представление фрагмента.</p>
     *
     * @param container Если фрагмент может быть представлен как UI фрагмент,
     *                  то этот параметр - родительский ViewGroup, куда
     *                  нужно вставить пользовательский интерфейс.
     *                  Параметр savedInstanceState - ссылка на предыдущее сохранение состояние
     *                  фрагмента. Параметр null если его нет.
     * @return Результатом является View для фрагмента,
     * который представляет его UI. Может быть null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered here rather than in onCreate so that responses are only delivered while the
        // views they update exist.
        AppConfigurator.getInstance().getBus().register(this);

        final LinearLayoutCompat rootLayout = (LinearLayoutCompat) inflater.inflate(R.layout.fragment_comments, container, false);

        Toolbar toolbar = (Toolbar) rootLayout.findViewById(R.id.toolBar);

        toolbar.setTitle("");
        CommentsActivity activity = null;

        // The activity can be missing if it was already collected, in which case the toolbar is
        // left as a plain view without an action bar.
        if (this.commentsActivityRef != null) activity = this.commentsActivityRef.get();

        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar ab = activity.getSupportActionBar();

            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        TextView toolbarTitle = (TextView) rootLayout.findViewById(R.id.toolbarTitle);

        toolbarTitle.setText(R.string.comments_title);

        this.setHasOptionsMenu(true);      //указывает что current фрагмент имеет собственные пункты в меню

        // The results are live: Realm writes to CommentItem with this newsID show up in the
        // adapter without a new query.
        RealmResults<CommentItem> allComments = this.getCommentsRealm().where(CommentItem.class)
                .equalTo("newsID", this.getNewsID())
                .sort("created_at", Sort.ASCENDING)  //по возрастанию даты создания
                .findAll();

        this.commentsAdapter = new CommentsAdapter(allComments, Glide.with(this));
        this.commentsRecycler = (RecyclerView) rootLayout.findViewById(R.id.commentsRecycler);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.commentsRecycler.getContext());  //класс раскладки

        this.commentsRecycler.setLayoutManager(linearLayoutManager);
        this.commentsRecycler.setItemAnimator(new DefaultItemAnimator());
        this.commentsRecycler.setAdapter(this.commentsAdapter);
        this.commentsRecycler.setVisibility(View.VISIBLE);

        // Because the list is sorted oldest first, the last index is the newest comment, so the
        // list opens scrolled to the most recent one.
        this.commentsRecycler.scrollToPosition(this.commentsAdapter.getItemCount() - 1);

        // All input-related fields stay null when this is false, which is why later code
        // null-checks them.
        if (this.isCommentAdded()){
            this.addCommentField = (LinearLayoutCompat) rootLayout.findViewById(R.id.addCommentField);

            this.addCommentField.setVisibility(View.VISIBLE);

            this.addCommentEditText = (AppCompatEditText) rootLayout.findViewById(R.id.addCommentEditText);
            // The filter caps typed text at 256 characters, so the counter below bottoms out at 0.
            this.addCommentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxCommentsLength)});

            final AppCompatTextView addCommentTextCounter = (AppCompatTextView) rootLayout.findViewById(R.id.addCommentTextCounter);

            this.addCommentEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {   }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // The counter shows characters left: after typing 10 characters it shows 256 -
                    // 10 = 246.
                    addCommentTextCounter.setText(String.valueOf(maxCommentsLength - s.length()));
                }
            });

            this.addCommentSubmitFlipper = (ViewFlipper) rootLayout.findViewById(R.id.addCommentSubmitFlipper);

            ProgressBar addCommentSubmitProgress = (ProgressBar) rootLayout.findViewById(R.id.addCommentSubmitProgress);

            if (addCommentSubmitProgress != null){
                Drawable progressDrawable = addCommentSubmitProgress.getIndeterminateDrawable();

                if (progressDrawable != null){
                    // Mutated first so the white tint applies only to this progress bar and not to
                    // other views sharing the same drawable state.
                    progressDrawable.mutate();
                    progressDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            }

            this.addCommentSubmit = (AppCompatImageView) rootLayout.findViewById(R.id.addCommentSubmit);

            this.addCommentSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        String comment = null;

                        if (addCommentEditText != null){
                            comment = addCommentEditText.getText().toString();
                        }

                        // Both null and "" are skipped, so an empty field sends nothing and leaves
                        // the flipper idle.
                        if (!TextUtils.isEmpty(comment)){
                            if (addCommentSubmitFlipper != null){
                                // Advances only from the idle child, so a second tap while a send
                                // is pending does not flip the indicator back.
                                if (addCommentSubmitFlipper.getDisplayedChild() == 0) {
                                    addCommentSubmitFlipper.showNext();
                                }
                            }

                            // Sends the text as is; the result arrives later through onResponse
                            // with request type 5.
                            sendComment(comment);
                        }
                    } catch (Exception ignored) {
                        // Nothing was sent, so no answer will bring the idle state back.
                        if (addCommentSubmitFlipper != null && addCommentSubmitFlipper.getDisplayedChild() != 0) {
                            addCommentSubmitFlipper.showNext();
                        }
                    }
                }
            });
        }

        return rootLayout;
    }

    /**
     * Установить/убрать лайк для записи
     * @param newsID - номер записи
     */
    private void sendNewsLiked(int newsID) {
        // Any failure, such as having no current user or a JSON error, is swallowed and nothing is
        // sent.
        try {
            JSONObject postJSON = new JSONObject();
            ParseUser user = ParseUser.getCurrentUser();

            String userID = user.getObjectId();
            postJSON.put("user_id", userID);
            postJSON.put("news_id", newsID);

            String likesURL = AppConfigurator.getInstance().getString(R.string.likes_url);

            // Request type 4 marks a like request; onResponse sends its answer to
            // handleLikeResponse or handleFailedLikeResponse.
            ApiRequestManager.syncData(likesURL, null, postJSON, 4, true, true);
        } catch (Exception e) { }
    }

    @Subscribe
    public void onResponse(final OnResponseEvent event){
        Set<String> receivers = new HashSet<>();

        receivers.add(TAG);

        // A null receiver tag is treated as a broadcast; otherwise the event must name this
        // fragment's TAG.
        if (event.getReceiverTAG() == null || event.getReceiverTAG().contains(TAG)){
            int requestType = event.getRequestType();

            // Type 4 is a like toggle and type 5 a posted comment, matching the codes passed to
            // syncData in sendNewsLiked and sendComment; other types are ignored.
            switch (requestType){
                case 4: {
                    boolean status = event.getStatus();

                    if (status){
                        this.handleLikeResponse(event);
                    } else {
                        this.handleFailedLikeResponse(event);
                    }

                    break;
                }
                case 5: {
                    this.handleCommentResponse(event);

                    break;
                }
            }
        }
    }

    /**
     * Обработка результата лайков
     * @param event Событие запроса
     */
    private void handleLikeResponse(final OnResponseEvent event) {
        CommentsActivity activity = null;

        if (this.commentsActivityRef != null) activity = this.commentsActivityRef.get();

        if (activity != null) {
            final CommentsActivity commentsActivity = activity;

            // The response meta is parsed on the calling thread before posting, so only the UI and
            // Realm work runs on the main thread.
            final Meta meta = ContentManager.parseResponseMeta(event.getRequestResponse());

            commentsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fragment may have been detached between the post and this run, and
                        // getString would fail without a host.
                        if (isAdded()) {
                            String infoMessage = getString(R.string.error_no_data);

                            if (meta == null) {
                                Toast.makeText(commentsActivity, infoMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                ErrorItem errorItem = meta.getError();

                                // A missing error item counts as success, just like an error item
                                // whose hasError is false.
                                if (errorItem == null || !errorItem.hasError()) {
                                    JSONObject jsonResult = new JSONObject(event.getRequestResponse());

                                    // The news ID comes from the request parameters rather than
                                    // the response, so the local item matches what was sent.
                                    final int news_id = event.getRequestParams().getInt("news_id");

                                    // A null or absent "results" object means the local store is
                                    // left unchanged.
                                    if (!jsonResult.isNull("results")) {
                                        final JSONObject likeResults = jsonResult.getJSONObject("results");

                                        //region Синхронизируем ответ с локальной базой

                                        Realm realm = CommentsFragment.this.getCommentsRealm();

                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                NewsItem foundNewsItem = CommentsFragment.this.getCommentsRealm().where(NewsItem.class)
                                                        .equalTo("newsID", news_id)
                                                        .findFirst();

                                                if (foundNewsItem != null) {
                                                    // The server's answer decides the final state: a
                                                    // non-null "like" means liked, anything else means
                                                    // not liked. The count changes only when the local
                                                    // flag actually flips, e.g. 5 likes and not liked
                                                    // with "like" present becomes liked with 6.
                                                    int likes_count = foundNewsItem.getLikes();

                                                    if (!likeResults.isNull("like")) {
                                                        if (!foundNewsItem.isLiked()) {
                                                            foundNewsItem.setLiked(true);

                                                            likes_count++;
                                                        }
                                                    } else {
                                                        if (foundNewsItem.isLiked()) {
                                                            foundNewsItem.setLiked(false);

                                                            // Keeps the count from going negative: an item still
                                                            // marked liked with 0 likes becomes unliked with 0,
                                                            // not -1.
                                                            if (likes_count > 0) {
                                                                likes_count--;
                                                            } else {
                                                                likes_count = 0;
                                                            }
                                                        }
                                                    }

                                                    foundNewsItem.setLikes(likes_count);
                                                }
                                            }
                                        });

                                        //endregion
                                    }
                                }
                            }
                        }
                    } catch (JSONException ignored) { }
                }
            });
        }
    }

    /**
     * Изменение текущего статуса (лайк) в случае ошибки
     * @param event Событие запроса
     */
    private void handleFailedLikeResponse(final OnResponseEvent event) {
        try {
            CommentsActivity activity = null;

            if (this.commentsActivityRef != null)
                activity = this.commentsActivityRef.get();

            if (activity != null) {
                // getInt throws if the request parameters lack "news_id", and that is swallowed by
                // the outer catch.
                final int news_id = event.getRequestParams().getInt("news_id");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()){
                            NewsItem foundNewsItem = CommentsFragment.this.getCommentsRealm().where(NewsItem.class)
                                    .equalTo("newsID", news_id)
                                    .findFirst();
                        }
                    }
                });
            }
        } catch (Exception ignored) { }
    }

    /**
     * Обработка ответа на добавление комментария
     * @param event событие которое пришло
     */
    private void handleCommentResponse(final OnResponseEvent event) {
        CommentsActivity activity = null;

        if (this.commentsActivityRef != null) activity = this.commentsActivityRef.get();

        if (activity != null){
            final CommentsActivity commentsActivity = activity;
            final Meta meta = ContentManager.parseResponseMeta(event.getRequestResponse());

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isAdded()){
                            String infoMessage = getString(R.string.error_no_data);

                            // The indicator is reset before anything else, so the submit control
                            // returns to idle whether the answer is an error, a success or
                            // malformed.
                            if (addCommentSubmitFlipper != null){
                                if (addCommentSubmitFlipper.getDisplayedChild() != 0) {
                                    addCommentSubmitFlipper.showNext();
                                }
                            }

                            if (meta == null){
                                Toast.makeText(commentsActivity, infoMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                ErrorItem errorItem = meta.getError();

                                // An error from the server is shown using the server's own detail
                                // text instead of the generic no-data message.
                                if (errorItem != null && errorItem.hasError()){
                                    infoMessage = errorItem.getError_detail();

                                    Toast.makeText(commentsActivity, infoMessage, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Expects the new comment at results.comment; if either key is
                                    // missing this throws, the catch swallows it, and the list
                                    // stays as it was.
                                    JSONObject jsonResult = new JSONObject(event.getRequestResponse())
                                            .getJSONObject("results").getJSONObject("comment");

                                    Log.d(MyTag, "step1");

                                    // Both are null once onDestroyView has run, so a late answer
                                    // is dropped instead of touching released views.
                                    if (commentsRecycler != null && commentsAdapter != null){
                                        Log.d(MyTag, "step2");

                                        // The request parameters are passed along so the adapter
                                        // can combine the sent fields with the server's comment
                                        // object.
                                        commentsAdapter.updateComments(jsonResult, event.getRequestParams());

                                        Log.d(MyTag, "step3");

                                        int addedItemIndex = commentsAdapter.getItemCount();

                                        Log.d(MyTag, "step4");

                                        // Scrolls to the last row, which is the new comment: with
                                        // 3 items it scrolls to 2, and with 0 items it uses 0
                                        // rather than -1.
                                        commentsRecycler.scrollToPosition(addedItemIndex != 0 ? addedItemIndex - 1 : 0);

                                        Log.d(MyTag, "step6");

                                        // The field is cleared only after a confirmed success, so
                                        // a failed send keeps the user's text for another try.
                                        addCommentEditText.setText("");

                                        Log.d(MyTag, "step7");

                                        Set<String> receivers = new HashSet<>();

                                        // The same response is posted again, this time addressed
                                        // to the news list and news details screens, so they
                                        // receive it too.
                                        receivers.add(NewsFragment.getTAG());
                                        receivers.add(NewsDetailsFragment.getTAG());

                                        AppConfigurator.getInstance().getBus().post(new OnResponseEvent(true,
                                                event.getRequestResponse(),
                                                event.getRequestParams(),
                                                event.getRequestType(),
                                                receivers));
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored){ }
                }
            });
        }
    }

    /**
     * Отправить элемент на добавление
     * @param commentText текст комментария
     * @throws JSONException сбой создания JSON объекта
     */
    private void sendComment(String commentText) throws JSONException {
        // getCurrentUser returns null when no one is logged in; the NullPointerException that
        // follows reaches the click handler's catch.
        ParseUser user = ParseUser.getCurrentUser();
        String url = this.getString(R.string.comments_url);

        JSONObject commentPostBody = new JSONObject();

        commentPostBody.put("content", commentText);
        commentPostBody.put("user_id", user.getObjectId());
        commentPostBody.put("news_id", this.getNewsID());
        // The author name is read from the user's "fullName" field, not from the username.
        commentPostBody.put("author", user.getString("fullName"));
        commentPostBody.put("email", user.getEmail());

        Set<String> receivers = new HashSet<>();

        receivers.add(TAG);
        // The receiver set contains only this fragment's TAG, so the answer comes back to
        // onResponse here.
        ApiRequestManager.syncData(url, receivers, commentPostBody, 5, true, true);
    }

    /**
     * Строка в разметке (попадание выбора в какое-то из своих действий)
     * @param item выбранный пункт меню
     * @return true если обработчик на нажатие был вызван
     * false если обработчик на нажатие отсутствует
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionProcessed;

        // The toolbar's up arrow, enabled in onCreateView, acts like the back button; every other
        // item is left to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.getActivity().onBackPressed();

                isActionProcessed = true;

                break;
            default:
                isActionProcessed = super.onOptionsItemSelected(item);
        }

        return isActionProcessed;

    }
}
