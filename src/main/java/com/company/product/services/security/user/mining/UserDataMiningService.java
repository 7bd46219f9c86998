package com.company.product.services.security.user.mining;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.call.GetUserListResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lists the users that match a request, one page at a time, with the total count.
 */
@Service
public class UserDataMiningService {

    @Autowired
    private UserDataMiningDao userDataMiningDao;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public GetUserListResponse listUsers(GetUserListRequest request) {
        return new GetUserListResponse()
                .setData(userDataMiningDao.getUsersByCriteria(request))
                .setTotal(userDataMiningDao.countUsersByCriteria(request));
    }
}
