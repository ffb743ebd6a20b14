// Working replacement for the PullToRefreshLayout library, which no registry serves: what a pull
// asks for.
package com.jwenfeng.library.pulltorefresh;

public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
