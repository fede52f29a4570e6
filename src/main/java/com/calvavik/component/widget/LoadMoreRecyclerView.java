package com.calvavik.component.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 可加载更多的RecyclerView：在列表的adapter后面加一个底部提示项。
 * notifyDataChange(state)刷新列表并设置底部状态：100 没有更多，101 还有更多（滑到底部时回调
 * LoadMoreListener.onLoadMore），102 加载失败。未设置状态前不显示底部项。
 * getAdapter()返回列表自己的adapter，它的notify调用会转给外层。
 */
public class LoadMoreRecyclerView extends RecyclerView {
    public static final int STATE_NO_MORE = 100;
    public static final int STATE_MORE = 101;
    public static final int STATE_FAIL = 102;

    private Adapter adapter;
    private LoadMoreAdapter loadMoreAdapter;
    private LoadMoreListener loadMoreListener;
    private int state = 0;
    private boolean isLoading = false;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public LoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public LoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (state == STATE_MORE && !isLoading && loadMoreListener != null
                        && getLayoutManager() instanceof LinearLayoutManager
                        && ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition()
                        == loadMoreAdapter.getItemCount() - 1) {
                    loadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 数据有变化时调用：刷新列表并设置底部状态（100/101/102）
     */
    public void notifyDataChange(int state) {
        this.state = state;
        isLoading = false;
        if (loadMoreAdapter != null) loadMoreAdapter.notifyDataSetChanged();
    }

    private void loadMore() {
        isLoading = true;
        // 不在布局或滚动回调中直接加载，避免回调里刷新列表
        post(new Runnable() {
            @Override
            public void run() {
                loadMoreListener.onLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        loadMoreAdapter = adapter == null ? null : new LoadMoreAdapter();
        super.setAdapter(loadMoreAdapter);
    }

    /**
     * 返回列表自己的adapter（不含底部项）
     */
    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    private class LoadMoreAdapter extends Adapter<ViewHolder> {
        private static final int TYPE_FOOTER = -1000;

        LoadMoreAdapter() {
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + (state == 0 ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position < adapter.getItemCount() ? adapter.getItemViewType(position) : TYPE_FOOTER;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != TYPE_FOOTER) return adapter.onCreateViewHolder(parent, viewType);
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            footer.setGravity(Gravity.CENTER);
            int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(padding, padding, padding, padding);
            return new ViewHolder(footer) {
            };
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder.getItemViewType() != TYPE_FOOTER) {
                adapter.onBindViewHolder(holder, position);
                return;
            }
            TextView footer = (TextView) holder.itemView;
            switch (state) {
                case STATE_NO_MORE:
                    footer.setText("没有更多了");
                    break;
                case STATE_FAIL:
                    footer.setText("加载失败");
                    break;
                default:
                    footer.setText("加载中..");
                    break;
            }
        }
    }
}
