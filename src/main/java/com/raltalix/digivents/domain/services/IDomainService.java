package com.raltalix.digivents.domain.services;

/**
 * Marker of the services that DomainServiceFactory builds and keeps.
 */
public interface IDomainService {
}
