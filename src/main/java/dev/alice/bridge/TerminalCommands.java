package dev.alice.bridge;

final class TerminalCommands {
    /**
     * Sizes the station's pty and starts root's login shell there (alicebridge-login once Zsh is
     * installed). The token names the session in the environment; it must be a plain word.
     */
    static String open(String token, int cols, int rows) {
        if (!token.matches("[A-Za-z0-9_.:-]{1,64}")) throw new IllegalArgumentException("Неверный токен терминала");
        return "stty cols " + Math.max(20, cols) + " rows " + Math.max(5, rows) + " 2>/dev/null\n"
                + "export ALICEBRIDGE_TERMINAL=" + token + " HOME=/data/opt/home\n"
                + "mkdir -p \"$HOME\"; cd \"$HOME\"\n"
                + "ab_shell=$(awk -F: '$1==\"root\"{print $7}' /etc/passwd 2>/dev/null)\n"
                + "[ -x \"$ab_shell\" ] || ab_shell=/bin/sh\n"
                + "exec \"$ab_shell\" -l\n";
    }
}
