$select u.id, u.age from t_user u where u.age >= {minAge}$
