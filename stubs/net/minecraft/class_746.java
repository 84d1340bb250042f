/* Stand-in for Minecraft's client player, under its intermediary name: a chat message prints as a line. */
package net.minecraft;

public class class_746 {
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println(message.getString());
    }
}
