import javax.microedition.lcdui.Command;

/**
 * A command of a screenTable screen. Besides label, type and priority it carries the info flags
 * and the target id that Strategy2.commandAction packs into the id for handleCommand.
 */
public class GameCommand extends Command {
   public int flags;
   public int targetId;

   public GameCommand(String label, int commandType, int priority, int flags, int targetId) {
      super(label, commandType, priority);
      this.flags = flags;
      this.targetId = targetId;
   }
}
