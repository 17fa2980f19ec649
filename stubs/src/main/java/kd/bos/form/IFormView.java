package kd.bos.form;

/**
 * 苍穹平台界面视图的替身：只被传递。
 */
public interface IFormView {
}
