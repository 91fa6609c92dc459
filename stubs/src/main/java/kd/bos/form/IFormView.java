/*
 * Implemented by FormView, which records each call.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/** Stand-in for the host platform's form view. */
public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    void updateView(String key);

    void updateView(String key, int row);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void openUrl(String url);
}
