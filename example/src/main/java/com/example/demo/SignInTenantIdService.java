package com.example.demo;

import com.drarenor.loadbalance.service.TenantIdService;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the sign-in service that maps a user token to its tenant: no sign-in service runs
 * here, so it knows no user and gives no tenant.
 */
@Component
public class SignInTenantIdService implements TenantIdService {

    @Override
    public String getTenantId(String userId) {
        return null;
    }
}
