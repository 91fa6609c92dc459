package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Stand-in for the host platform's form view: holds a model and a page cache and records what
 * was shown, confirmed, opened or refreshed, for the host side to read.
 */
public class FormView implements IFormView {
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    public final List<String> notifications = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirmations = new ArrayList<>();
    public final List<String> openedUrls = new ArrayList<>();
    public final List<String> updatedKeys = new ArrayList<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        notifications.add(message);
        confirmations.add(listener);
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }
}
