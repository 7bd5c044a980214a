/*
 * Collects view ids as public static final int fields, each set from the R.id entry of the same
 * name, so a view's getId() matches either one. Each field only mirrors its R.id value and holds
 * no logic, and the fields are listed in alphabetical order.
 */
package cn.valnetia.electronic.signature;

/**
 * View ids used in switch cases: compile-time constants equal to the R ids.
 */
public final class ResourceIds {
    /**
     * To add an id, declare a field with the same name, set it from R.id, and keep the
     * alphabetical order.
     */
    public static final int account_information_avatar = R.id.account_information_avatar;
    /**
     * btn_commit and commit_btn are two separate ids, each copied from its own R.id entry.
     */
    public static final int btn_commit = R.id.btn_commit;
    public static final int commit_btn = R.id.commit_btn;
    public static final int content_layout = R.id.content_layout;
    public static final int end_page_btn = R.id.end_page_btn;
    public static final int file_name = R.id.file_name;
    public static final int first_page_btn = R.id.first_page_btn;
    public static final int good_name = R.id.good_name;
    public static final int good_price = R.id.good_price;
    public static final int menu_btn = R.id.menu_btn;
    public static final int menu_layout = R.id.menu_layout;
    public static final int modify_btn = R.id.modify_btn;
    public static final int operation_btn = R.id.operation_btn;
    public static final int order_date = R.id.order_date;
    public static final int order_num = R.id.order_num;
    public static final int pdfView = R.id.pdfView;
    /**
     * reg_password and reg_password_commit are likewise two different ids.
     */
    public static final int reg_password = R.id.reg_password;
    public static final int reg_password_commit = R.id.reg_password_commit;
    public static final int reg_phone = R.id.reg_phone;
    public static final int reg_smscode = R.id.reg_smscode;
    public static final int reg_vcode = R.id.reg_vcode;
    public static final int seller_num = R.id.seller_num;
    public static final int shop_name = R.id.shop_name;
    public static final int show_password = R.id.show_password;
    public static final int sign_btn = R.id.sign_btn;
    public static final int sign_result = R.id.sign_result;
    public static final int status = R.id.status;
    public static final int time_tv = R.id.time_tv;
    public static final int tip_layout = R.id.tip_layout;
    public static final int tip_tv = R.id.tip_tv;
    public static final int toolbar = R.id.toolbar;
    public static final int user_name = R.id.user_name;
    public static final int verify_label = R.id.verify_label;

    /**
     * The private constructor means the class can't be instantiated from outside; it only holds
     * constants.
     */
    private ResourceIds() {
    }
}
