// Stand-in for the listener interfaces of the cysavia band SDK (com.cysavia.band), only those YwkSPO2HSdkInfo uses.
package com.cysavia.band.service;

import com.cysavia.band.model.BodyInfoBean;
import com.cysavia.band.model.ICTDeviceScanBean;
import com.cysavia.band.model.SportBean;

import java.util.List;

public interface IBandService {

    interface ICTBandListener {
        void validateResult(int validateCode);
    }

    interface DiscoveryICTBandListener {
        void discoveryICTBand(ICTDeviceScanBean bean);
    }

    interface ConnectedICTBandStateListener {
        /** 0 = connected and ready, 1 = failed or lost */
        void connectedState(int connectCode);
    }

    interface PasswordAuthenticationListener {
        /** 0 = bound, otherwise the band's refusal code */
        void passwordAuthenticationState(int state);
    }

    interface ICTBandMeasureListener {
        void measureDatas(List<BodyInfoBean> measureDatas);
    }

    interface ICTBandSportListener {
        void receiveSportData(SportBean sportData);
    }
}
