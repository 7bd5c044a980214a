package cn.valnetia.electronic.signature.mvp.pdfpreview;

import java.io.File;

import cn.valnetia.electronic.signature.base.BaseView;

public interface PdfPreviewView extends BaseView {
    void showLoading(String text);

    void hideLoading();

    /**
     * The int is whatever loadPdf received: a height at first, the signed page after signing.
     */
    void showPdf(File file,int toastPosition);

    void setMenu(boolean bool);

    void skipToLogin();

    void showErrorAlert(String err);
}
