/*
 * Pages through the user's messages for the message list screen. loadDelayed posts a LoadingTask
 * that shows a tip and loads after half a second, refresh reloads page 1, and loadNextPage asks
 * for the next page. All three share currentPage and send it with pageSize in a JSON body. Each
 * response goes to refreshData, loadMore or noMore, depending on whether the request was a refresh
 * and whether the returned page is empty.
 */
package cn.valnetia.electronic.signature.presenter.message;

import android.os.Handler;

import cn.valnetia.electronic.signature.R;
import cn.valnetia.electronic.signature.network.api.MessageApi;
import cn.valnetia.electronic.signature.network.callback.MessageCallback;
import cn.valnetia.electronic.signature.network.response.MessageResponse;
import cn.valnetia.electronic.signature.base.BasePresenter;
import cn.valnetia.electronic.signature.account.PrefProvider;

import com.google.gson.JsonObject;

import okhttp3.Call;

/**
 * @description 消息列表
 */

public class MessageListPresenter extends BasePresenter<MessageListView> {
    /**
     * The one-based page last requested; refresh resets it to 1.
     */
    private int currentPage = 1;
    /**
     * A fixed size of 10, sent with every request.
     */
    private int pageSize = 10;
    private Handler handler;
    private LoadingTask loadTask;

    public MessageListPresenter() {
        super(false);
    }

    public void loadDelayed() {
        if (handler == null) {
            handler = new Handler();
        }
        // Replaces the stored task; detachView removes it along with any other pending post.
        loadTask = new LoadingTask(this);
        handler.postDelayed(loadTask, 500);
    }

    public void refresh() {
        // A refresh that fails leaves currentPage at 1, since only load-more failures roll it
        // back.
        currentPage = 1;
        loadMessages(true);
    }

    public void loadNextPage() {
        // Incremented before the request, so the body names the page being asked for. For example,
        // the second call after a refresh sends currentPage 2. A failed request steps it back.
        currentPage++;
        loadMessages(false);
    }

    private void loadMessages(final boolean isRefresh) {
        String token = PrefProvider.getUserPref().getToken();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("currentPage", currentPage);
        jsonObject.addProperty("pageSize", pageSize);
        String json = jsonObject.toString();
        MessageApi.getInstance().getMessage("message_tag", json, token, new MessageCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                if (!isRefresh) {
                    currentPage--;
                }
                try {
                    view.showErrorAlert(context.getString(R.string.string_server_error));
                } catch (Exception ignore) {
                }
            }

            @Override
            public void parse(MessageResponse response, int id) {
                try {
                    if (response.getCode() == 0) {
                        view.hideLoading();
                        // When the outer or the inner data is null, refreshData(null) is called
                        // for a refresh and for a load-more alike.
                        if (response.getData() != null && response.getData().getData() != null) {
                            if (isRefresh) {
                                view.refreshData(response.getData().getData());
                            } else {
                                // An empty load-more page calls noMore and leaves currentPage at
                                // the empty page's number.
                                if (response.getData().getData().isEmpty()) {
                                    view.noMore();
                                    return;
                                }
                                view.loadMore(response.getData().getData());
                            }
                        } else {
                            view.refreshData(null);
                        }
                    } else if (response.getCode() == 401) {
                        view.skipToLogin();
                    } else {
                        view.showErrorAlert(response.getMessage());
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the handler's thread. It shows the loading tip, then does a refresh-style load of
     * currentPage as it stands, which is 1 unless a page was requested before the post ran.
     */
    private static class LoadingTask implements Runnable {
        private MessageListPresenter presenter;

        public LoadingTask(MessageListPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void run() {
            presenter.view.showLoading("Loading......");
            presenter.loadMessages(true);
        }
    }

    @Override
    public void detachView() {
        // Clears the delayed task and any other pending post before the base detach.
        if (handler != null) {
            try {
                handler.removeCallbacks(loadTask);
                handler.removeCallbacksAndMessages(null);
            } catch (Exception ignore) {
            }
        }
        super.detachView();
    }
}
