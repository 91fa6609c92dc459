package kd.bos.form;

/** Stand-in for the host platform's message box buttons. */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
