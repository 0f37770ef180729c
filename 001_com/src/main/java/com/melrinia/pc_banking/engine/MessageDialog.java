/*
 * Static wrappers over modal JOptionPane dialogs, all parented to the preload screen's dialog;
 * each turns "<p>" markers into line breaks before showing the text.
 */
package com.melrinia.pc_banking.engine;

import javax.swing.JOptionPane;

public class MessageDialog {

    private MessageDialog(){
    }

    public static void showErr(String title, String text){
        String msg = text.replace("<p>", "\n");
        JOptionPane.showMessageDialog(PreloadScreen.getDialog(), msg, title,
                JOptionPane.ERROR_MESSAGE);
    }
    
    public static Object showQuestion(String title, String message, 
                Object[] questions, Object initialSelectionValue){
        message = message.replace("<p>", "\n");
        // Returns the chosen entry of questions, or null when the user cancels or closes the
        // dialog.
        return JOptionPane.showInputDialog(PreloadScreen.getDialog(), message, title, 
                JOptionPane.QUESTION_MESSAGE, null, questions, 
                initialSelectionValue);
    }
    
    public static boolean showConfirm(String title, String message){
        message = message.replace("<p>", "\n");
        int result = JOptionPane.showConfirmDialog(PreloadScreen.getDialog(), message, title, 
                JOptionPane.YES_NO_OPTION);
        // Answering No or closing the dialog both give false.
        if (result == JOptionPane.YES_OPTION){
            return true;
        }
        return false;
    }

}
