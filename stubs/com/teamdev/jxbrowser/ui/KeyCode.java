// Stand-in for the embedded browser library: the key codes the program's key handling compares.
package com.teamdev.jxbrowser.ui;

public enum KeyCode {
    KEY_CODE_0,
    KEY_CODE_NUMPAD0,
    KEY_CODE_ADD,
    KEY_CODE_OEM_PLUS,
    KEY_CODE_SUBTRACT,
    KEY_CODE_OEM_MINUS,
    KEY_CODE_Z
}
