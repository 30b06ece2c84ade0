/*
 * Binds the nickName EditText found inside a given view, calls the optional DataChangeListener
 * after every change to it, and copies the nickname between that field and a UserInfoData. The
 * remaining static classes are plain holders of string lists with package-private fields.
 */
package com.melrato.keybutler;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public class UserInfoWrapper {

    private EditText nickName;
    private DataChangeListener mListener;

    public static interface DataChangeListener {
        public void onDataChanged();
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // A null listener is allowed; changes then go unreported.
            if (mListener != null) {
                mListener.onDataChanged();
            }
        }
    };

    public UserInfoWrapper(View userInfo, Context context, DataChangeListener listener) {
        mListener = listener;

        nickName = (EditText) userInfo.findViewById(R.id.nickName);

        nickName.addTextChangedListener(watcher);
    }

    /**
     * Only nickName is filled; eMail and tel of the returned object stay null.
     */
    public UserInfoData getData() {
        UserInfoData data = new UserInfoData();
        data.nickName = nickName.getText().toString();
        return data;
    }

    /**
     * A null argument leaves the field unchanged. setText also fires the watcher, so the listener
     * hears values loaded in code as well as typing.
     */
    public void setData(UserInfoData data) {
        if (data != null) {
            nickName.setText(data.nickName);
        }
    }

    /**
     * Fields are package-private, so only classes in com.melrato.keybutler can read or set them
     * directly.
     */
    public static class UserInfoData {
        String eMail;
        String tel;
        String nickName;
    }



    public static class FW_List{
        ArrayList<String> FW_All = new ArrayList<>();
        ArrayList<String> FW_New = new ArrayList<>();
        ArrayList<String> Url_Ver = new ArrayList<>();
    }

    public static class ParamList{
        ArrayList<String> Param_Mute = new ArrayList<>();
        ArrayList<String> Param_Channel = new ArrayList<>();
    }


    public static class ClientTypeList{
        ArrayList<String> ClientList = new ArrayList<>();
        ArrayList<String> FID_StrList = new ArrayList<>();
        ArrayList<String> DID_StrList = new ArrayList<>();
    }

    /**
     * Nine separate lists; nothing in this class keeps their sizes or order in step.
     */
    public static class LockDeleteList {
        ArrayList<String> LockData = new ArrayList<>();
        ArrayList<String> NO = new ArrayList<>();
        ArrayList<String> sync_indicator = new ArrayList<>();
        ArrayList<String> gin_indicator = new ArrayList<>();
        ArrayList<String> ModalType = new ArrayList<>();
        ArrayList<String> ModalType_client = new ArrayList<>();
        ArrayList<String> AccessSync = new ArrayList<>();
        ArrayList<String> Lock_Type = new ArrayList<>();
        ArrayList<String> unRead=  new ArrayList<>();
    }

    public static class ClientDeleteList {
        ArrayList<String> Delete_List = new ArrayList<>();
        ArrayList<String> NO = new ArrayList<>();
        ArrayList<String> ClientType = new ArrayList<>();
        ArrayList<String> ModalType = new ArrayList<>();
        ArrayList<String> NowDeleted = new ArrayList<>();
        ArrayList<String> AccessSync = new ArrayList<>();
        ArrayList<String> unRead=  new ArrayList<>();
    }


}
