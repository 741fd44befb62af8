// Part of the stand-in server, not a server: one who receives messages, printed as "[NAME] text".
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.command.CommandSender;

/** The console, which holds every permission; players extend it. */
class StandInSender implements CommandSender {
    private final PrintStream out;
    private final String name;

    StandInSender(PrintStream out, String name) {
        this.out = out;
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /** A component prints as plain text, followed by the command that clicking it runs. */
    @Override
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        List<String> clicks = new ArrayList<>();
        plain(message, text, clicks);
        sendMessage(text + (clicks.isEmpty() ? "" : " [click: " + clicks.get(0) + "]"));
    }

    private static void plain(Component component, StringBuilder text, List<String> clicks) {
        if (component instanceof TextComponent part) {
            text.append(part.content());
        }
        if (component.clickEvent() != null) {
            clicks.add(component.clickEvent().value());
        }
        component.children().forEach(child -> plain(child, text, clicks));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
