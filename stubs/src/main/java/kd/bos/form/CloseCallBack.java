package kd.bos.form;

/**
 * 苍穹平台界面关闭回调的替身：只被传递。
 */
public class CloseCallBack {
}
