/*
 * Connects FavoriteContactsDialog callbacks to text fields. A chosen favorite's number goes into
 * the EditText given at construction. An add request runs the activity's contact selection and
 * copies the picked name and number into the dialog's two inputs. ContactPicker uses it for
 * favorites opened from the option dialog shown when there is no anchor view.
 */
package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.dialog.FavoriteContactsDialog;

import app.config.Contact;

class ContactFillListener implements FavoriteContactsDialog.ContactListener {
    final ContactPicker picker;
    final EditText editText;
    ContactFillListener(ContactPicker picker, EditText editText) {
        this.picker = picker;
        this.editText = editText;
    }

    @Override
    public void onContactSelected(int currentEditIndex, Contact contact) {
        editText.setText(contact.getNumber());
        if(editText.isFocused())
            editText.setSelection(contact.getNumber().length());
    }

    @Override
    public void onAddRequested(TextInputEditText nameInput, TextInputEditText phoneInput) {
        // Starting selection replaces the activity's current listener. Only non-null values are
        // written into the inputs.
        picker.startContactSelection((phone, name, photoUri) -> {
            if(name != null) {
                nameInput.setText(name);
                if(nameInput.isFocused())
                    nameInput.setSelection(name.length());
            }
            if(phone != null) {
                phoneInput.setText(phone);
                if(phoneInput.isFocused())
                    phoneInput.setSelection(phone.length());
            }
        });
    }
}
