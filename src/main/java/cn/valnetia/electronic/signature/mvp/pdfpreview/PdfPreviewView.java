package cn.valnetia.electronic.signature.mvp.pdfpreview;

import java.io.File;

import cn.valnetia.electronic.signature.base.BaseView;

public interface PdfPreviewView extends BaseView {
    void showLoading(String text);

    void hideLoading();

    /**
     * The page to open is whatever loadPdf received: 0 at first, the signed page after signing.
     */
    void showPdf(File file,int pageNumber);

    void setMenu(boolean isSigned);

    void skipToLogin();

    void showErrorAlert(String err);
}
