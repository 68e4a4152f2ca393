package configure;

import javax.swing.UIManager;

public class Application1 {

    //Construct the application
    public Application1(String[] args) {
        Frame1 frame = new Frame1(args);
        // Frame1 places its children with a null layout, so it keeps its own size: validate, do not pack.
        frame.validate();
        // Must follow validate, so the frame is centred on its final size.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    //Main method: args[0] is the install folder or the controller's http://host/ URL
    public static void main(String[] args) {
        try {
            // A look and feel that cannot be set only prints a trace; the frame still opens with
            // the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Application1(args);
    }
}
