/**
 * Handles the listener being hidden; key presses, key releases and showing do nothing. If the held
 * command's code is 1 or 2 and the game is in mode one, it first settles the current participant
 * against its sibling. That means either switching the sibling's mode or clearing the ready flag
 * and filing a player request. It then sets a status on the order in the command's payload,
 * showing message 5 for some refusals. Whatever the command, a pending command runs last.
 */
public final class AiTurnHandler extends InputListener {

    public Command context;
    public byte phase = -1;
    public byte pendingCommand = -1;
    public int target = -1;

    /** The handler starts with no tool in hand (command 0). */
    public AiTurnHandler() {
        context = new Command(0);
    }

    public final void onKeyPressed(int i) {
    }

    public final void onKeyReleased(int i) {
    }

    public final void onShow() {
    }

    public final void onHide() {
        Command command;
        short code;
        if( (code = (command = context).code) == 2 || code == 1 ) {
            Game game;
            if( Engine.isModeOne(game = Engine.session.sceneNode.controller.game) ) {
                Participant current;
                Participant sibling = (current = game.participant).sibling;
                PlayerStats stats = Engine.getPlayer().stats;
                if( Engine.isCompleted(current) ) {
                    if( !Engine.isBusy(current) || Engine.isReady(stats) ) {
                        if( sibling.mode == 2 ) {
                            sibling.mode = 0;
                            // Both branches write 2 into current.bytes at the sibling's slot and
                            // clear current.slot; only the sibling's new mode differs, 2 becoming
                            // 0 and 3 becoming 4.
                            current.bytes[current.sibling.slot] = 2;
                            current.slot = -1;
                        } else if( sibling.mode == 3 ) {
                            sibling.mode = 4;
                            current.bytes[current.sibling.slot] = 2;
                            current.slot = -1;
                        }
                    }
                } else if( (!Engine.isBlocked(current.sibling) || Engine.isActive(current.sibling))
                        && Engine.isBusy(current) && Engine.isReady(stats) && current.ready ) {
                    // Because ready is cleared here and the branch requires it, a later hide files
                    // request type 11 again only after ready has been set once more.
                    current.ready = false;
                    Engine.getPlayer().request.type = 11;
                    Engine.getPlayer().request.param = 4;
                }
            }
            if( Engine.isModeOne(Engine.session.sceneNode.controller.game)
                    && !Engine.isPending(command.payload.order) ) {
                Participant current = Engine.getCurrentParticipant();
                Participant sibling;
                byte mode = (sibling = Engine.getCurrentParticipant().sibling).mode;
                boolean single = Engine.getKind(sibling) == 1;
                if( single && Engine.isCompleted(current) || !single ) {
                    Display display = Engine.session.sceneNode.controller.display;
                    // Modes 0 and 4 get status 5. Mode 2 gets status 3, and mode 3 gets status 7,
                    // only while the current participant is busy and the listed checks fail. Any
                    // other case leaves the status unchanged.
                    if( mode != 0 && mode != 4 ) {
                        if( Engine.isBusy(Engine.getCurrentParticipant()) ) {
                            if( mode == 2 && (Engine.isBlocked(sibling) || !Engine.isReady(Engine.getPlayer().stats)) ) {
                                command.payload.order.status = 3;
                                Engine.showMessage(5, display);
                            } else if( mode == 3 && !Engine.isReady(Engine.getPlayer().stats) ) {
                                command.payload.order.status = 7;
                                Engine.showMessage(5, display);
                            }
                        }
                    } else {
                        command.payload.order.status = 5;
                    }
                }
            }
        }
        if( Engine.hasPendingCommand(this) ) {
            // The field is read and reset before running, so a pending command set during the run
            // is kept.
            byte pending = pendingCommand;
            pendingCommand = -1;
            Engine.runCommand(pending, this);
        }
    }
}
