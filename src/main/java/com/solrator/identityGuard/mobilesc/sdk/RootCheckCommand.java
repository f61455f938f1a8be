/*
 * Lists shell commands as argument arrays; its single constant runs which for su.
 */
package com.solrator.identityGuard.mobilesc.sdk;

enum RootCheckCommand {
    check_su_binary(new String[]{"/system/xbin/which", "su"});

    String[] command;

    private RootCheckCommand(String[] command) {
        this.command = command;
    }
}
